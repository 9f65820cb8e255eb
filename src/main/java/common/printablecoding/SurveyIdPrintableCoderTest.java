/*
 * Supplies shared 8-byte vectors, the length survey-id encoding asserts, while subclasses pick the
 * selector; test64bitPrintableId only checks that some id is produced.
 */
package common.printablecoding;

import java.io.UnsupportedEncodingException;

public abstract class SurveyIdPrintableCoderTest extends PrintableCoderTestCase {

	@Override
	protected byte[][] getTestBytes() throws UnsupportedEncodingException {
		return new byte[][] {
			new byte[] {0x01,0x38,0x4f,(byte)0x80,0x7f,0x00,(byte)0xc8,0x64},
			new byte[] {0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x00},
			new byte[] {(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00},
			new byte[] {(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x01},
		};
	}

	public void test64bitPrintableId() {
		assertNotNull( SurveyIdPrintableCoder.get64bitPrintableId() );
	}

}
