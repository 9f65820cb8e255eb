package common;

/**
 * A daemon thread that runs syncInit() once, then mainLoop(), and runs mainLoop() again (after a
 * second's pause) each time it fails or returns, until requestStopThread() is called.
 */
public abstract class RestartOnFailureThread extends Thread {
	private static final long RESTART_DELAY_MS = 1000;

	private volatile boolean stopRequested = false;

	public RestartOnFailureThread(String name) {
		super(name);
		setDaemon(true);
	}

	protected void syncInit() throws Exception {
	}

	protected abstract void mainLoop() throws Exception;

	@Override
	public final void run() {
		try {
			syncInit();
		} catch (Throwable t) {
			Common.getLog().error("Thread " + getName() + " failed to initialize, giving up", t);
			return;
		}
		while (!stopRequested) {
			try {
				mainLoop();
			} catch (Throwable t) {
				if (stopRequested) break;
				Common.getLog().error("Thread " + getName() + " failed, restarting", t);
			}
			try {
				if (!stopRequested) Thread.sleep(RESTART_DELAY_MS);
			} catch (InterruptedException e) {
				// stop requested, or a spurious interrupt: the loop condition decides
			}
		}
	}

	/** Asks the thread to stop and interrupts it; join() to wait for the end. */
	public void requestStopThread() {
		stopRequested = true;
		interrupt();
	}
}
