/*
 * Layers a cipher over the inherited character encoding: encoding encrypts then maps to
 * characters, and decoding maps back then decrypts, so both sides need the same cipher.
 */
package common.printablecoding;

import common.crypto.ICipher;

public abstract class AbstractEncryptingPrintableCoder extends AbstractPrintableCoder {

	protected abstract ICipher getCrypto();
	
	@Override
	public String printableEncode(final byte[] bytes) {
		final byte[] encrypted = getCrypto().encrypt( bytes );
		return super.printableEncode( encrypted );
	}

	@Override
	public byte[] printableDecode(final String s) {
		final byte[] encrypted = super.printableDecode( s );
		return getCrypto().decrypt( encrypted ); 
	}
}
