/*
 * Handles 8-byte survey ids, encrypting them with EXPRESS_DES before the character encoding.
 * Encoding checks the length only when Java assertions are enabled; decoding lowercases input and
 * left-pads short results with zeros up to 8 bytes.
 */
package common.printablecoding;

import common.crypto.Ciphers;
import common.crypto.ICipher;

import java.util.Arrays;

import tiny.Crypto;
import tiny.Encoding;

/** Only 8 bytes long, no padding */
public abstract class SurveyIdPrintableCoder extends AbstractEncryptingPrintableCoder {

	private final int SURVEY_ID_LENGTH = 8;

	@Override
	protected ICipher getCrypto() {
		return Ciphers.EXPRESS_DES;
	}

	@Override
	public String printableEncode(byte[] bytes) {
		assertLength( bytes );
		return super.printableEncode( bytes );
	}

	@Override
	public byte[] printableDecode(String s) {
		s = s.toLowerCase(); // make legacy case that was in UPPERCASE be decoded again 
		final byte[] bytes = super.printableDecode( s );
		// Example: 6 decrypted bytes give k=2, so they are copied to offset 2 behind two zero
		// bytes; results of 8 or more bytes come back unchanged.
		final int k = SURVEY_ID_LENGTH-bytes.length;
		if ( k > 0 ) {
			final byte[] b = new byte[ bytes.length+k ]; //pad leading 0s to always get the same length
			System.arraycopy( bytes, 0, b, k, bytes.length );
			return b;
		} else {
			return bytes;
		}
	}

	private void assertLength(final byte[] bytes) {
		assert bytes.length == SURVEY_ID_LENGTH  : "Wrong length "+bytes.length+", expected "+SURVEY_ID_LENGTH+": "+Arrays.toString( bytes );
	}

	/**
	 * Builds 8 random bytes from two ints and encodes them with the no-vowel coder, so the id
	 * starts with 'c'.
	 */
	public static String get64bitPrintableId() {
		final byte[] b = new byte[ 8 ];  
		Encoding.toByteArray( b, 0,  Crypto.nextInt() );
		Encoding.toByteArray( b, 4, Crypto.nextInt() );
		return PrintableCoderSelector.SURVEY_ID_NO_VOWEL.printableEncode( b );
	}

}
