/*
 * Keeps registered services in order and drives them as a group. start runs them in registration
 * order and stops the started ones if any start fails; stop runs in reverse order and gathers
 * failures. pause and resume reach only the ScheduledService members, and pause shares one time
 * budget across them. Both report progress as a list of messages that are also logged. Every
 * public operation except isPaused and asFixture is synchronized.
 */
package common.services;

import common.Common;

import tiny.CollUtils;
import tiny.Fixture;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;

import tiny.Empty;
import tiny.Pair;

/**
 * Implementation of a Service registry.
 */
public class ServiceRegistryImpl implements ServiceRegistry {
  private static final Log LOG = Common.getLog();
  private final List<Service> allServices = Empty.list();
  private final List<ScheduledService> scheduledServices = Empty.list();
  /**
   * volatile because isPaused reads it without taking the lock.
   */
  private volatile boolean paused = false;

  @Override public synchronized void registerService(Service service) {
    allServices.add(service);
    if (service instanceof ScheduledService) {
      scheduledServices.add((ScheduledService) service);
    }
  }

  public synchronized void start() throws Exception {
    start(allServices);
  }

  /**
   * Recursive: each level starts the head and then the tail. A failure passes back up through
   * every level, and each stops its own service, the failing one included. Example: with A, B, C
   * and C failing, the calls are C.stop, B.stop, A.stop, and then the exception reaches the
   * caller.
   */
  private void start(List<Service> services) throws Exception {
    if (services.isEmpty()) {
      return;
    }

    Service service = CollUtils.first(services);
    try {
      LOG.info("Starting service " + service.getName());
      service.start();

      // Start the next service; on failure this service is stopped as well
      start(CollUtils.tail(services));
    } catch (Exception e) {
      // Stop errors are dropped so that the start failure is the exception the caller gets.
      try {
        service.stop();
      } catch (Exception exInStop) {
        // Ignored; the original exception is rethrown below.
      }
      throw e;
    }
  }

  /**
   * Stops all of the services in reverse registration order.
   *
   * @throws IllegalStateException if some services give exceptions
   */
  public synchronized void stop() {
    // Failures are gathered rather than ending the loop, so every service still gets its stop
    // call; one IllegalStateException then lists the name-exception pairs.
    List<Pair<String, Exception>> exceptions = Empty.list();
    for (Service service : CollUtils.reversedCopy(allServices)) {
      try {
        service.stop();
      } catch (Exception e) {
        exceptions.add(Pair.cons(service.getName(), e));
        LOG.warn("While stopping service " + service.getName(), e);
      }
    }
    if (!exceptions.isEmpty()) {
      throw new IllegalStateException("Failed to stop " + exceptions.size() + " services: " + exceptions);
    }
  }

  public synchronized List<String> pause(long maxWait, TimeUnit tu) throws InterruptedException {
    // One budget in nanoseconds; each pause gets what earlier pauses left. Example: with 50 ms, if
    // the first pause takes 30 ms, the second gets 20 ms. For AbstractScheduledService, a zero or
    // negative budget makes tryAcquire return at once, so the remaining services time out
    // immediately.
    long remainingWaitTimeNs = TimeUnit.NANOSECONDS.convert(maxWait, tu);

    List<String> messages = Empty.list();
    boolean timeout = false;
    logAndAdd(messages, "Pausing " + scheduledServices.size() + " scheduled services");
    for (ScheduledService scheduledService : scheduledServices) {
      LOG.debug("  Attempting to pause " + scheduledService.getName());

      long t = System.nanoTime();
      String msg;
      try {
        scheduledService.pause(remainingWaitTimeNs, TimeUnit.NANOSECONDS);
        msg = "    Paused service %s (%s ms elapsed)";
      } catch (TimeoutException e) {
        // A timeout is recorded and the loop goes on, so the remaining services still get a pause
        // call; the registry counts as paused only if none timed out.
        timeout = true;
        msg = "    Timed out waiting for service %s to pause (%s ms elapsed)";
      }

      long elapsed = System.nanoTime() - t;
      remainingWaitTimeNs -= elapsed;
      logAndAdd(messages, String.format(msg, scheduledService.getName(), Common.nanoToMs(elapsed)));
    }
    logAndAdd(messages, String.format("All scheduled services are %s paused", (timeout ? "NOT" : "now")));
    this.paused = !timeout;
    return messages;
  }

  /**
   * Resumes in registration order. On the first exception it adds that exception's stack trace to
   * the messages and returns, so later services stay paused and the paused flag keeps its old
   * value.
   */
  public synchronized List<String> resume() {
    List<String> messages = Empty.list();
    logAndAdd(messages, "Resuming " + scheduledServices.size() + " scheduled services");
    for (ScheduledService scheduledService : scheduledServices) {
      LOG.debug("  Attempting to resume " + scheduledService.getName());
      try {
        scheduledService.resume();
        logAndAdd(messages, String.format("    Resumed service %s", scheduledService.getName()));
      } catch (Exception e) {
        logAndAddException(scheduledService.getName(), messages, e);
        return messages;
      }
    }

    logAndAdd(messages, String.format("Resumed all paused services"));
    this.paused = false;
    return messages;
  }

  private void logAndAdd(List<String> messages, String msg) {
    LOG.info(msg);
    messages.add(msg);
  }

  private void logAndAddException(String name, List<String> messages, Throwable t) {
    String msg = String.format("    Exception resuming service %s", name);
    LOG.warn(msg, t);
    // The stack trace is rendered as text so that callers who only see the message list get it
    // too.
    StringWriter writer = new StringWriter();
    t.printStackTrace(new PrintWriter(writer));
    messages.add(msg);
    messages.add(writer.toString());
    IOUtils.closeQuietly(writer);
  }

  public boolean isPaused() {
    return paused;
  }

  public Fixture asFixture() {
    return new Fixture() {
      public void up() throws Exception { ServiceRegistryImpl.this.start(); }
      public void down() throws Exception { ServiceRegistryImpl.this.stop(); }
    };
  }
}
