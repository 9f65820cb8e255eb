package common.printablecoding;

import java.math.BigInteger;
import java.util.List;

import tiny.Empty;
import tiny.Strings;

public abstract class AbstractPrintableCoder implements PrintableCoder {
	
	/**
	 * This is called from a field initializer during superclass construction, so implementations
	 * must not read their own instance fields. Every character must be distinct, because indexOf
	 * maps a character to its first position.
	 */
	protected abstract String printableChars();

	private final String printableChars = printableChars();
	
	/**
	 * The radix is the alphabet size, e.g. 33 for the legacy survey alphabet and 66 for view
	 * state.
	 */
	private final BigInteger printableRadix = BigInteger.valueOf( printableChars.length() );
	
	@Override
	public String printableEncode(final byte[] bytes) {
		final BigInteger number = printableEncodeToBigInteger( bytes );
		return printableEncode( number );
	}
	
	/*
	 * The bytes cannot simply be interpreted as a String of bytes. That is because Bigintegers are encoded in 2-complement with the sign bit defining the sign, so if
	 * the higest byte in the bytearray has the highest bit set then the BigInteger is interpreted as negative. The decoding would then result in a wrong high order byte
	 * being one long (supplemented with 1s) and that would result in a different  byte[] 
	 * By calling this with first byte in the array being always 1,  the sign-bit will be 0 and the BigInteger will be positive. The bytes becomes msb ... lsb with the first 
	 * being 1, to we have to reverse the one introduced signum byte on the other side of the decode. 
	 */
	private static BigInteger printableEncodeToBigInteger(final byte[] bytes) {
		// Empty input gives {1}, which is the number 1 and encodes as the single character
		// printableChars().charAt(1).
		final byte[] extended = new byte[ bytes.length+1 ]; 
		extended[0] = 1;
		System.arraycopy( bytes, 0, extended, 1, bytes.length );
		final BigInteger number = new BigInteger( 1, extended ); // 1 means Sign.POSITIVE
		return number;
	}

	/**
	 * Emits the least significant digit first. Zero would give an empty string, but encode never
	 * passes zero because the marker makes the number at least 1.
	 */
	private String printableEncode(BigInteger number) {
		final List<Character> chars = Empty.list();
		while( number.signum() != 0  ) {
			chars.add( printableChars.charAt( number.mod( printableRadix ).intValue() ) );
			number = number.divide( printableRadix );
		} 
		return Strings.joinObjects( "", chars );
	}

	@Override
	public byte[] printableDecode(final String s) {
		final BigInteger number = printableDecodeToBigInteger( s );
		return printableDecode( number );
	}

	private static byte[] printableDecode(final BigInteger number) {
		// For a number built by printableEncodeToBigInteger this is exactly the extended array,
		// since the leading 1 needs no extra sign byte.
		final byte[] extended = number.toByteArray(); 
		// An empty string, or one with only unknown characters, decodes to zero. toByteArray then
		// gives {0} and lands here.
		if ( extended[0] != 1 ) {
			throw new IllegalArgumentException( "The given BigInteger "+number+" does not have 1 as its first byte." +
					" That means it was not encoded with the corresponding printableEncodeToBigInteger method, and we cannot " +
					"safely decode it." );
		} 
		final byte[] bytes = new byte[extended.length-1];
		System.arraycopy( extended, 1, bytes, 0, bytes.length );
		return bytes;
	} 

	private BigInteger printableDecodeToBigInteger(final String s) {
		BigInteger number = BigInteger.ZERO;
		// Reads from the end, because the last character holds the most significant digit.
		for (int k=s.length()-1; k>=0; k--) {
			final int digit = printableChars.indexOf( s.charAt( k ) );
			// Characters outside the alphabet are skipped, not rejected.
			if ( digit >= 0 ) {
				number = number.multiply( printableRadix ); 
				number  = number.add( BigInteger.valueOf( digit ) );
			}
		}
		return number;
	}
}
