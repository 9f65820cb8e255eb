/*
 * Aborts a Rhino script once a wall-clock budget has passed, by throwing from the
 * instruction-count callback; the budget is measured from the timer's construction.
 */
package common.js;

import org.mozilla.javascript.Context;

public class ScriptExecutionTimer implements InstructionCountListener {

	public static class TimeoutException extends RuntimeException {
		public TimeoutException(String msg) {
			super(msg);
		}
	}

	private long startedAt;
	private long timeoutMillis;

	/**
	 * @param timeoutMillis
	 *            Number of milliseconds for how long a Javascript execution may
	 *            take.
	 */
	public ScriptExecutionTimer(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
		startedAt = System.currentTimeMillis();
	}

	@Override
	public void observeInstructionCount(Context cx, int instructionCount) {
		// The time is checked only when the callback fires, so a 500 ms budget can be overrun
		// until the next call.
		if (System.currentTimeMillis() - startedAt > timeoutMillis) {
			throw new TimeoutException("JavaScript execution timed out (timeout = " + timeoutMillis + " ms).");
		}
	}
}
