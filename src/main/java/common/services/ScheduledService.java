package common.services;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A service which also allows the service to be paused and resumed.
 */
public interface ScheduledService extends Service {
  /**
   * Implementations may block up to maxWait; the adapter returns at once.
   */
  void pause(long maxWait, TimeUnit tu) throws InterruptedException, TimeoutException;
  void resume();
}
