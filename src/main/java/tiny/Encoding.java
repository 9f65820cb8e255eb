package tiny;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/** Byte, character and hash encodings. */
public final class Encoding {
	public static final Charset CHARSET_UTF8 = StandardCharsets.UTF_8;

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private Encoding() {
	}

	public static byte[] getUTF8Bytes(String s) {
		return s.getBytes(CHARSET_UTF8);
	}

	public static String fromUTF8Bytes(byte[] b) {
		return new String(b, CHARSET_UTF8);
	}

	/** @return base64 without line breaks */
	public static String base64Encode(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	/** Ignores line breaks and other characters outside the base64 alphabet. */
	public static byte[] base64Decode(String s) {
		return Base64.getMimeDecoder().decode(s);
	}

	/** @return lower-case hex digits */
	public static String hexEncode(byte[] b) {
		char[] c = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			c[2 * i] = HEX[(b[i] >> 4) & 0xf];
			c[2 * i + 1] = HEX[b[i] & 0xf];
		}
		return new String(c);
	}

	/** @return the raw MD5 digest */
	public static byte[] md5(byte[] b) {
		try {
			return MessageDigest.getInstance("MD5").digest(b);
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError(e);
		}
	}

	/** @return the MD5 of the UTF-8 bytes, as lower-case hex */
	public static String md5(String s) {
		return hexEncode(md5(getUTF8Bytes(s)));
	}

	/** CRC-8 (polynomial 0x07) over the whole array */
	public static byte crc8(byte[] b) {
		int crc = 0;
		for (byte x : b) {
			crc ^= x & 0xff;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
		}
		return (byte) crc;
	}

	/** Writes v big-endian into b[idx..idx+3]. @return b */
	public static byte[] toByteArray(byte[] b, int idx, int v) {
		for (int i = 0; i < 4; i++)
			b[idx + i] = (byte) (v >>> (24 - 8 * i));
		return b;
	}

	/** Inverse of {@link #toByteArray(byte[], int, int)} */
	public static int fromByteArrayToInt(byte[] b, int idx) {
		int v = 0;
		for (int i = 0; i < 4; i++)
			v = (v << 8) | (b[idx + i] & 0xff);
		return v;
	}

	public static int combineHashes(Object... objects) {
		return Arrays.hashCode(objects);
	}

	public static int combineIntHashes(int... hashes) {
		return Arrays.hashCode(hashes);
	}
}
