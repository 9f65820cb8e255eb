/*
 * Coder for byte arrays of any length, encrypting with a supplied cipher or by default
 * EXPRESS_DES_AUTO_PAD, over a 66-character alphabet of letters, digits and '*', '-', '.', '_'.
 */
package common.printablecoding;

import common.Called;
import common.crypto.Ciphers;
import common.crypto.ICipher;

import tiny.Empty;

public class ViewStatePrintableCoder extends AbstractEncryptingPrintableCoder {

	private final ICipher cipher;

	@Called("PrintableCodeSelector")
	public ViewStatePrintableCoder() {
		this( Ciphers.EXPRESS_DES_AUTO_PAD );
	}

	public ViewStatePrintableCoder(final ICipher cipher) {
		this.cipher = cipher;
	}

	@Override
	protected String printableChars() {
		final String unwantedInUrl = "$&+,/:;=?@\"'<>#%{}|\\^~[]()!`";
		final StringBuilder sb = Empty.sb();
		for (char c=33/*!*/; c<127; c++) {
			if ( unwantedInUrl.indexOf( c ) < 0 ) {
				sb.append( c );
			}
		}
		return sb.toString();
	}

	@Override
	protected ICipher getCrypto() {
		return this.cipher;
	}

}
