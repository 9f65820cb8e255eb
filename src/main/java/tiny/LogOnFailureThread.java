package tiny;

import org.apache.commons.logging.LogFactory;

/** A thread that logs the uncaught failure of its Runnable (ThreadDeath excepted) and rethrows it. */
public class LogOnFailureThread extends Thread {
	public LogOnFailureThread(Runnable r) {
		super(r);
	}

	@Override
	public void run() {
		try {
			super.run();
		} catch (Throwable t) {
			if (!(t instanceof ThreadDeath))
				LogFactory.getLog(LogOnFailureThread.class).error("Thread " + getName() + " crashed", t);
			throw Rethrow.uncheckedThrow(t);
		}
	}
}
