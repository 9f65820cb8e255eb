package tiny.exception;

import java.io.Serializable;

/** A failure that may go away when retried. */
public class TemporaryFailure extends TinyException implements Serializable {
	private static final long serialVersionUID = 1L;

	public TemporaryFailure(Throwable cause) {
		super(cause);
	}

	public TemporaryFailure(String message, Throwable cause) {
		super(message, cause);
	}
}
