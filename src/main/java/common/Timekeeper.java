package common;

import tiny.Utils;

/**
 * A simple timer that keeps track of time lapses since the last {@link #start()} call.
 * Call {@link #stop(String)} to log at INFO a message like "file reset in X seconds"
 *
 *
 */
public class Timekeeper {
  private long t0;

  public void start() {
    t0 = System.nanoTime();
  }

  public double stopGetSeconds() {
    double seconds = (System.nanoTime() - t0) / 1000000000.;
    // Restarts the timer, so consecutive calls measure consecutive intervals.
    start();
    return seconds;
  }

  public void stop(String description) {
    // Logging also restarts the timer through stopGetSeconds.
    Common.log.info(String.format("%s in %.3f seconds.\n", Utils.coalesce(description, "Task"),
                                  stopGetSeconds()));
  }

  public Timekeeper() {
    start();
  }
}
