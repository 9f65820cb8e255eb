package wellavik.pub.ctx;

/**
 * Exception if the referrer is not valid to get the response, i.e. the ballot
 * was accessed from a wrong referrer.
 */
public class InvalidReferrer extends Exception {
	/**
	 * Carries no message; use the other constructor to say which referrer was rejected.
	 */
	public InvalidReferrer() {
		super();
	}

	public InvalidReferrer(String message) {
		super(message);
	}
}
