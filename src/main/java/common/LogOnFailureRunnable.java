package common;

import tiny.Rethrow;

/**
 * A wrapper class for a {@link Runnable} that logs any failures at the error
 * level.  If {@link ThreadDeath} is thrown, it is not logged.  {@link Throwable}
 * is rethrown unchecked.
 */
public final class LogOnFailureRunnable implements Runnable {
  private final Runnable r;

  public LogOnFailureRunnable(Runnable r) { this.r = r; }

  public void run() {
    try {
      r.run();
    } catch (Throwable t) {
      if (!(t instanceof ThreadDeath)) {
        // log everything except thread death
        Common.getLog().error("Runnable " + r + " crashed", t);
      }
      // The failure is rethrown after logging, so callers still see it; ThreadDeath also
      // propagates, just unlogged.
      throw Rethrow.uncheckedThrow(t);
    }
  }
}
