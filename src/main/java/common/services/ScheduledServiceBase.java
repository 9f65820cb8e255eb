/*
 * Runs a subclass's runOnce on the service thread at a fixed rate, with the delay and period in
 * milliseconds taken from the config, and also on demand through requestImmediateRun. An Exception
 * from runOnce is logged and swallowed; any other Throwable is logged and rethrown with a comment
 * naming the service.
 */
package common.services;

import common.Common;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;

import tiny.Rethrow;

public abstract class ScheduledServiceBase<X extends ScheduledServiceConfig> extends AbstractScheduledService implements Runnable {
  private static final Log LOG = Common.getLog();
  /**
   * True from an immediate-run request until its task begins, which folds a burst of requests into
   * a single extra run.
   */
  protected final AtomicBoolean isImmediateRunRequestPending = new AtomicBoolean();
  protected final X config;

  public ScheduledServiceBase(ServiceRegistry serviceRegistry, String name, X config) {
    super(serviceRegistry, name);
    this.config = config;
  }

  @Override protected void registerInitialTasks(ScheduledExecutorServiceFacade executor) throws Exception {
    executor.scheduleAtFixedRate(this, config.getBatchInitialDelayMs(), config.getBatchPeriodMs(), TimeUnit.MILLISECONDS);
  }

  /**
   * The big call that subclasses want to implement
   * @throws Exception
   */
  protected abstract void runOnce() throws Exception;

  /**
   * volatile so that a read on any thread sees the value last written by the service thread.
   */
  private volatile boolean running = false;

  @Override public void run() {
    try {
      running = true;
      LOG.debug("Starting " + name + " processing.");
      runOnce();
      LOG.debug("Ended " + name + " processing.");
    } catch (Exception ex) {
      LOG.error("Something bad happened in the " + name + " scheduled cycle", ex);
    } catch (Throwable t) {
      LOG.error("Caught throwable " + t + " in service " + name, t);
      throw Rethrow.rethrowWithComment(t, "Throwable in service " + name);
    } finally {
      running = false;
    }
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * This run will be executed, immediately. Further incoming requests that come before
   * isImmediateRunRequestPending is reset are ignored.
   */
  public void requestImmediateRun() {
    LOG.info("Immediate run was requested for service " + name);
    // getAndSet returns the old value, so only the caller that turns false into true schedules the
    // task. The flag is cleared before run(), so a request that arrives during that run schedules
    // one more. On the single thread the extra run waits behind any run already in progress.
    if (!isImmediateRunRequestPending.getAndSet(true)) {
      executorFacade.schedule(new Runnable() {public void run() {
        isImmediateRunRequestPending.set(false);
        ScheduledServiceBase.this.run();
      }}, 0, TimeUnit.SECONDS);
    }
  }
}
