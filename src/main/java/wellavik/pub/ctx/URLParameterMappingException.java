/*
 * Checked exception for URL parameter mapping failures, optionally carrying a root cause.
 */
package wellavik.pub.ctx;

public class URLParameterMappingException extends Exception {
	public URLParameterMappingException(String message, Throwable rootCause) {
		super(message, rootCause);
	}

	public URLParameterMappingException(String message) {
		super(message);
	}
}
