/*
 * Round-trips every test byte array through the subclass's selector and the static decode, which
 * picks the coder from the prefix, then compares both bytes and UTF-8 text.
 * checkBackwardCompatibility pins a fixed string to its bytes in both directions.
 */
package common.printablecoding;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import junit.framework.TestCase;

public abstract class PrintableCoderTestCase extends TestCase {

	protected abstract byte[][] getTestBytes() throws UnsupportedEncodingException;

	protected abstract PrintableCoderSelector getSelector();

	public void testPrintableCoder() throws Exception {
		final PrintableCoderSelector selector = getSelector();
		for (  byte[] inBytes : getTestBytes() ) {
			final String o = new String( inBytes, "utf-8" );
			
			final String p = selector.printableEncode( inBytes );
			final byte[] outBytes = PrintableCoderSelector.printableDecode( p ); 
			final String newO = new String( outBytes, "utf-8" );
			System.out.printf("Encoded '%s' %s as '%s' (%d vs %d chars), decode to: %s %s\n", o, Arrays.toString( inBytes ), p, o.length(), p.length(), newO, Arrays.toString( outBytes ));
			assertTrue( "Not eq, expected "+Arrays.toString( inBytes )+", got: "+Arrays.toString( outBytes ), Arrays.equals( inBytes , outBytes ) );
			assertEquals( o, newO );
		}
	}

	protected void checkBackwardCompatibility(final String s, final int... bytes) throws Exception {
		final byte[] b = new byte[bytes.length];
		for (int i=0; i<b.length; i++) {
			b[i] = (byte)( bytes[i] );
			// Callers must pass values in -128..127, hence their (byte) casts: an int such as 0x80
			// would truncate to -128 and fail this assert when assertions are enabled.
			assert b[i] == bytes[i];
		}
		
		assertTrue( "Did not decode "+s+" into the bytes", Arrays.equals( b, PrintableCoderSelector.printableDecode( s ) ) );
		// Needs encoding to be deterministic for the selector, otherwise no fixed string could
		// match.
		assertEquals( "Did not encode the bytes into "+s, s, getSelector().printableEncode( b ) );
	}
}
