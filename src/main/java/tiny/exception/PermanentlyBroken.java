/*
 * Checked failure under TinyException telling callers that a retry will not help, unlike
 * TemporaryFailure; it takes a message, a cause or both.
 */
package tiny.exception;

import java.io.Serializable;

/** A failure that retrying will not mend. */
public class PermanentlyBroken extends TinyException implements Serializable {
	private static final long serialVersionUID = 1L;

	public PermanentlyBroken(String message) {
		super(message);
	}

	public PermanentlyBroken(Throwable cause) {
		super(cause);
	}

	public PermanentlyBroken(String message, Throwable cause) {
		super(message, cause);
	}
}
