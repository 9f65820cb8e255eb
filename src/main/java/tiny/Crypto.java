package tiny;

import java.security.SecureRandom;

/** Secure random numbers and ids. */
public final class Crypto {
	private static final SecureRandom RANDOM = new SecureRandom();

	private Crypto() {
	}

	/** @return 32 random lower-case hex digits (fit for table and file names) */
	public static String getOpaqueUniqueId() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		return Encoding.hexEncode(b);
	}

	/** @return a shorter random id of lower-case letters and digits */
	public static String getShortOpaqueUniqueId() {
		return Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
	}

	public static int nextInt() {
		return RANDOM.nextInt();
	}

	public static long nextLong() {
		return RANDOM.nextLong();
	}
}
