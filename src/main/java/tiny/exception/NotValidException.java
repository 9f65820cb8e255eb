/*
 * Unchecked, so callers need not declare it; the optional cause keeps the underlying error.
 */
package tiny.exception;

/** Unchecked: some input is not valid. */
public class NotValidException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotValidException(String message) {
		super(message);
	}

	public NotValidException(String message, Throwable cause) {
		super(message, cause);
	}
}
