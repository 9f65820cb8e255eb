/*
 * Unchecked exception that carries only a message and no cause.
 */
package tiny.exception;

public class NotImplementedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotImplementedException(String message) {
		super(message);
	}
}
