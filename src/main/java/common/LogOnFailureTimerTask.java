package common;

import java.util.TimerTask;

/** A TimerTask whose failures are logged instead of silently killing the Timer's thread. */
public abstract class LogOnFailureTimerTask extends TimerTask {
	@Override
	public final void run() {
		try {
			runTask();
		} catch (Throwable t) {
			Common.getLog().error("TimerTask " + this + " crashed", t);
		}
	}

	protected abstract void runTask() throws Exception;
}
