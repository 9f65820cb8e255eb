/*
 * Unchecked exception holding a message and, optionally, the exception that caused it.
 */
package common;

public class VerificationFailedException extends RuntimeException {

	public VerificationFailedException(String msg) {
		super(msg);
	}
	
	public VerificationFailedException(String msg, Exception e) {
		super(msg, e);
	}



}
