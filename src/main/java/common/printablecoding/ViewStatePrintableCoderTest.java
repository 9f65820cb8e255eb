/*
 * Tests VIEWSTATE and VIEWSTATE_AES through a mutable selector field that getSelector replaces
 * with VIEWSTATE when unset, using vectors of any length, including empty, that the survey-id
 * length check would reject.
 */
package common.printablecoding;

import java.io.UnsupportedEncodingException;

import javax.crypto.BadPaddingException;

import tiny.Utils;

public class ViewStatePrintableCoderTest extends PrintableCoderTestCase {

	private PrintableCoderSelector coderSelector;

	public void testStateRetained() throws Exception {
		this.coderSelector = PrintableCoderSelector.VIEWSTATE;
		try {
			// Prefix 'b' routes to VIEWSTATE; this string must fail decryption with
			// BadPaddingException, and the round trip afterwards shows the shared coder still
			// works after a failed decode.
			PrintableCoderSelector.printableDecode( "bjmPl_ME_oQD" );
			fail( "Did not get the expected exception" );
		} catch (BadPaddingException e) {
			assertTrue( "Did not get the expected exception", true );
		}
		this.testPrintableCoder();
	}

	@Override
	protected byte[][] getTestBytes() throws UnsupportedEncodingException {
		byte[][] bs = new byte[][] {
				new byte[0],
				new byte[] {0x01,0x38,0x4f,(byte)0x80,0x7f,0x00,(byte)0xc8,0x64},
				new byte[] {0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x00},
				new byte[] {0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x01},
				new byte[] {(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x01},
				new byte[] {(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00},
				new byte[] {0x01,0x00,0x00,0x00,0x00,0x00,(byte)0x00},
				new byte[] {0x01,0x00,0x00,0x00,0x00,0x00,(byte)0x01},
				new byte[] {0x00,0x00,0x00,0x00,0x00,0x00,(byte)0x01},
				new byte[] {(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00},
				new byte[] {(byte)0x80},
				new byte[] {'A','A'},
				new byte[] {(byte)0x80,(byte)0x80,(byte)0x80,(byte)0x80,(byte)0x80,(byte)0x80,(byte)0x80,(byte)0x80},
				new byte[] {(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff},
				new byte[] {(byte)0xee},
				"quote\"ba[=ng]!eq=t\\'ick'back`><&amp;\u2603 $etc  lf\n cr\r..".getBytes( "utf-8" ),
				"I am the walrus!".getBytes( "utf-8" ),
				"'-.,;:_*¨^~`?=)(/&%¤#\"!§|@£${[]}+´\\1234567890<>".getBytes( "utf-8" ),
				"je suis grand et vert. 广告掲載 만장 이상 보유. 광고용, 출판용".getBytes( "utf-8" ),
		};
		// Math.abs(-255)+1 is 256 extra slots: k runs 0..255, so the loop adds one single-byte
		// array for every value from -128 to 127.
		final int size = bs.length + Math.abs(-255)+1;
		byte[][] b = new byte[size][];
		System.arraycopy( bs, 0, b, 0, bs.length );
		for (int i=bs.length; i<b.length; i++) {
			int k = i-bs.length;
			b[i]= new byte[]{(byte)( Byte.MIN_VALUE + k )};
		}
		return b;
	}

	public void testBackwardCompatibility() throws Exception {
		coderSelector = PrintableCoderSelector.VIEWSTATE;
		// these sequences must be valid and their enoding should never change
		checkBackwardCompatibility("bb*R8Kji*s*VLUrmJANSUv.", 0x01,0x38,0x4f,(byte)0x80,0x7f,0x00,(byte)0xc8,0x64);
		// The two bytes 'A','A' must keep mapping to this VIEWSTATE string, prefix 'b' for ordinal
		// 1.
		checkBackwardCompatibility("bXJ7X3qgYCB9", 'A','A');

		// Switches to prefix 'd', ordinal 3; the same bytes 'A','A' give a different string than
		// under VIEWSTATE because the cipher differs.
		this.coderSelector = PrintableCoderSelector.VIEWSTATE_AES;
		checkBackwardCompatibility( "dQ_eP49DZ6k_XDyrDWewUE.", 'f','o','o','b','a','r' );
		checkBackwardCompatibility("d*AFeAkxqL4ANTRD9Bmv761", 'A','A');
	}

	public void testAES() throws Exception {
		this.coderSelector = PrintableCoderSelector.VIEWSTATE_AES;
		this.testPrintableCoder();
	}

	@Override
	protected PrintableCoderSelector getSelector() {
		// Uses VIEWSTATE when no test has set the field.
		return Utils.coalesce( this.coderSelector, PrintableCoderSelector.VIEWSTATE );
	}
}
