package common.crypto;

import common.Workdir;

import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import tiny.Rethrow;

/**
 * The ciphers of the printable coders. The keys (hex) come from the work directory's optional
 * ciphers.properties ({@code des.key}, 8 bytes; {@code aes.key}, 16, 24 or 32 bytes); without it a
 * development key is used, which cannot read codes made with the production keys.
 */
public final class Ciphers {
	/**
	 * The keys are read once, when the class loads, so a changed ciphers.properties takes effect
	 * only after a restart.
	 */
	private static final Properties KEYS = Workdir.loadProperties("ciphers", false);
	private static final byte[] DES_KEY = key("des.key", "0123456789abcdef");
	private static final byte[] AES_KEY = key("aes.key", "009e604a6e419cd6a010ed980eea3d8a");

	/** DES/ECB without padding: input must be a multiple of 8 bytes. */
	public static final ICipher EXPRESS_DES = new JceCipher("DES/ECB/NoPadding", "DES", DES_KEY);
	/**
	 * PKCS5 padding always adds 1 to 8 bytes, so n bytes encrypt to the next multiple of 8 above
	 * n; for example, 8 bytes give 16.
	 */
	public static final ICipher EXPRESS_DES_AUTO_PAD = new JceCipher("DES/ECB/PKCS5Padding", "DES", DES_KEY);
	public static final ICipher AES_CIPHER = new JceCipher("AES/ECB/PKCS5Padding", "AES", AES_KEY);

	private Ciphers() {
	}

	private static byte[] key(String name, String devKey) {
		// Surrounding whitespace in the property is ignored. Odd-length or non-hex text throws
		// here and fails class initialization.
		return HexFormat.of().parseHex(KEYS.getProperty(name, devKey).trim());
	}

	private static class JceCipher implements ICipher {
		private final String transformation;
		private final SecretKeySpec key;

		JceCipher(String transformation, String algorithm, byte[] key) {
			this.transformation = transformation;
			this.key = new SecretKeySpec(key, algorithm);
		}

		@Override
		public byte[] encrypt(byte[] plain) {
			return run(Cipher.ENCRYPT_MODE, plain);
		}

		@Override
		public byte[] decrypt(byte[] encrypted) {
			return run(Cipher.DECRYPT_MODE, encrypted);
		}

		private byte[] run(int mode, byte[] data) {
			try {
				// A new Cipher is made on each call because Cipher instances are not thread-safe,
				// while these constants are shared.
				Cipher c = Cipher.getInstance(transformation);
				c.init(mode, key);
				return c.doFinal(data);
			} catch (GeneralSecurityException e) {
				throw Rethrow.uncheckedThrow(e);
			}
		}
	}
}
