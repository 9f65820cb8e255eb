/*
 * A ScheduledService whose pause and resume return at once and do nothing, for services with no
 * thread to park; start and stop come from ServiceAdapter.
 */
package common.services;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ScheduledServiceAdapter extends ServiceAdapter implements ScheduledService {
  protected ScheduledServiceAdapter(String name) {
    super(name);
  }

  @Override public void pause(long maxWait, TimeUnit tu) throws InterruptedException, TimeoutException {}
  @Override public void resume() {}
}
