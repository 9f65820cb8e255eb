/*
 * Enumerates the printable coders, each constant building one shared coder instance reflectively
 * from its class and optional arguments. Encoding prefixes the coder's output with a version
 * character, 'a' plus the constant's ordinal, and the static decode reads that character back to
 * pick the coder, so each string carries its own format.
 */
package common.printablecoding;

import common.Common;
import common.Reflected;
import common.crypto.Ciphers;

import tiny.Encoding;
import tiny.Rethrow;

public enum PrintableCoderSelector {

	// WARNING: if you change anything here, run and fix the PrintableCoderTest test cases and add one more 
	SURVEY_ID_LEGACY(SurveyIdLegacyPrintableCoder.class), VIEWSTATE(ViewStatePrintableCoder.class), SURVEY_ID_NO_VOWEL(SurveyIdNoVowelPrintableCoder.class), VIEWSTATE_AES(ViewStatePrintableCoder.class, Ciphers.AES_CIPHER);

	private final PrintableCoder coder;
	
	private static final char BASE_VERSION_CHAR = 'a';
	
	<T extends PrintableCoder> PrintableCoderSelector(final Class<T> coderClass, final Object... args) {
		try {
			this.coder = Reflected.newInstanceUsingAssignableArgs( coderClass, args );
			if ( coder == null ) {
				throw new NullPointerException( "Aaaaarrggghh!" );
			}
		} catch (final Exception e) {
			Common.getLog().fatal( "Error initializing", e );
			throw Rethrow.rethrowWithComment( e, "Error initializing PrintableCodeSelector" );
		}
	}
	
	public String encodeString(final String s) {
		return printableEncode( s.getBytes( Encoding.CHARSET_UTF8 ) );
	}

	public String printableEncode(final byte[] bytes) {
		final String encoded = coder.printableEncode( bytes );
		// use a version character that can be used to decide which selector was used
		final char versionChar = (char)(BASE_VERSION_CHAR+ordinal());
		return versionChar+encoded; 
	}
	
	public static String decodeString(final String s) throws Exception {
		return new String( printableDecode( s ), Encoding.CHARSET_UTF8 );
	}

	public static byte[] printableDecode(final String s) throws Exception {
		// Lowercasing lets an uppercase prefix such as 'D' still map to index 3, VIEWSTATE_AES; an
		// empty string fails here with an index exception.
		final int idx = Character.toLowerCase( s.charAt( 0 ) )-BASE_VERSION_CHAR;
		if ( idx >= 0 && idx < values().length ) {
			return values()[idx].coder.printableDecode( s.substring( 1 ) );
		} else {
			throw new IllegalArgumentException("Invalid selector ["+idx+"] found for "+s);
		}
	}

}
