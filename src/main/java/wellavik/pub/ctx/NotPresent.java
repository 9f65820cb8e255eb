/*
 * Thrown by Space lookups when no object exists for a key.
 */
package wellavik.pub.ctx;

import tiny.exception.TinyException;

public class NotPresent extends TinyException {
	public NotPresent(String message) {
		super(message);
	}
}
