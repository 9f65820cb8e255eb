package common.crypto;

/** A symmetric cipher with its key. Failures (e.g. javax.crypto.BadPaddingException) are thrown as they are. */
public interface ICipher {
	byte[] encrypt(byte[] plain);

	byte[] decrypt(byte[] encrypted);
}
