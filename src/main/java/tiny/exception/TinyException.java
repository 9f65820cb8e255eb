/*
 * Checked, so any method that may throw it or a subclass such as PermanentlyBroken must declare or
 * handle it.
 */
package tiny.exception;

/** Checked base of the project's recoverable failures. */
public class TinyException extends Exception {
	private static final long serialVersionUID = 1L;

	public TinyException(String message) {
		super(message);
	}

	public TinyException(Throwable cause) {
		super(cause);
	}

	public TinyException(String message, Throwable cause) {
		super(message, cause);
	}
}
