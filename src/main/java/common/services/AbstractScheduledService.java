/*
 * Base for a service that does all its work on one scheduled thread, named after the service and
 * created in the constructor. Subclasses reach that thread only through the facade: start() passes
 * the facade to registerInitialTasks once, and executeInServiceThread submits extra work. pause()
 * parks the thread by submitting a task that blocks on a semaphore until resume(), so every queued
 * or scheduled task waits behind it. stop() first resumes, then shuts the executor down and waits
 * up to 60 seconds. start, stop, pause and resume are synchronized on the instance.
 */
package common.services;

import common.Common;

import tiny.Fixture;
import org.joda.time.LocalTime;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;

import tiny.Concurrent;
import tiny.test.Leaks;

@Leaks(threads = Leaks.LeakingThreadType.FUBAR)
public abstract class AbstractScheduledService implements ScheduledService {
  private static final Log LOG = Common.getLog();

  private final ScheduledExecutorService executor;
  /**
   * Set only after registerInitialTasks returns, so a start() that threw can be tried again.
   */
  private boolean started;
  protected final String name; // name of the service used for debugging and stats

  /**
   * A null registry leaves the service unregistered, so the caller must then start and stop it
   * directly.
   */
  protected AbstractScheduledService(ServiceRegistry serviceRegistry, String name) {
    this.executor = Concurrent.newSingleThreadScheduledExecutor(name);
    this.name = name;
    if (null != serviceRegistry) {
      serviceRegistry.registerService(this);
    }
  }

  /**
   * Execute a task in the thread assigned to this service.
   */
  protected Future<?> executeInServiceThread(Runnable task) {
    return executorFacade.submit(task);
  }

  /**
   * Execute a task in the thread assigned to this service.
   */
  protected <T>Future<T> executeInServiceThread(Callable<T> task) {
    return executorFacade.submit(task);
  }

  /**
   * Subclasses should implement this method to schedule the tasks that
   * they need to run eg. by using executorFacade.scheduleWithFixedDelay().
   * This method is called as a part of service's start() method.
   */
  protected abstract void registerInitialTasks(ScheduledExecutorServiceFacade executor) throws Exception;

  protected void afterResumeHook() {}

  protected void preShutdownHook() {}

  protected void shutdownHook() throws InterruptedException {}

  /** A proxy which allows only scheduling operations to be used. */
  public interface ScheduledExecutorServiceFacade {
    Future<?> submit(Runnable task);
    <T> Future<T> submit(Callable<T> task);
    Future<?> schedule(Runnable command, long delay, TimeUnit unit);
    void scheduleWithFixedDelay(Runnable command,
                                long initialDelay, long delay, TimeUnit unit);
    void scheduleWithFixedDelayAtTimeOfDay(Runnable command,
                                           LocalTime localTime, long delay, TimeUnit unit);
    void scheduleAtFixedRate(Runnable command,
            long initialDelay, long delay, TimeUnit unit);
  }

  /**
   * Forwards each call to the private executor and offers no shutdown or await calls. The two
   * periodic methods drop the futures they get back, so the tasks registered through them keep
   * their schedule until the executor is shut down.
   */
  protected final ScheduledExecutorServiceFacade executorFacade = new ScheduledExecutorServiceFacade() {
    @Override public Future<?> submit(Runnable task) {
      return executor.submit(task);
    }

    @Override public <T> Future<T> submit(Callable<T> task) {
      return executor.submit(task);
    }

    @Override public Future<?> schedule(Runnable command,
                                        long delay, TimeUnit unit) {
      return executor.schedule(command, delay, unit);
    }

    @Override public void scheduleWithFixedDelay(Runnable command,
                                                 long initialDelay, long delay, TimeUnit unit) {
      executor.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    @Override
    public void scheduleWithFixedDelayAtTimeOfDay(Runnable command,
                                                  LocalTime initialStartTime, long delay, TimeUnit unit) {
      Concurrent.scheduleWithFixedDelayAtTimeOfDay(executor, command, initialStartTime, delay, unit);
    }

    @Override public void scheduleAtFixedRate(Runnable command,
                                              long initialDelay, long delay, TimeUnit unit) {
      executor.scheduleAtFixedRate(command, initialDelay, delay, unit);
    }
  };

  @Override public final synchronized void start() throws Exception {
    // started is never reset, so a second start throws even after stop().
    if (started) {
      throw new IllegalStateException("Already started");
    }
    registerInitialTasks(executorFacade);
    started = true;
  }

  @Override public final synchronized void stop() {
    // isShutdown() turns true once stop() has called shutdown, so later stops return here without
    // running the hooks again.
    if (executor.isShutdown()) {
      // idempotent stop()
      return;
    }

    preShutdownHook();

    // The resume has to come first. A pause task blocked on its semaphore would otherwise hold the
    // single thread, and awaitTermination would wait out the full 60 seconds.
    resume();
    executor.shutdown();

    try {
      // On timeout the exception is thrown and shutdownHook is not called.
      if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
        throw new IllegalStateException("Failed to terminate within time limit: " + getName());
      }
      shutdownHook();
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping, so callers further up can still see it.
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
  }

  /**
   * Pause state. Non-null semaphores mean a blocking task has been submitted; isPaused turns true
   * only once that task has actually started on the service thread.
   */
  private Semaphore waitForPauseSemaphore;
  private Semaphore waitForResumeSemaphore;
  private boolean isPaused;

  @Override public final synchronized void pause(long maxWait, TimeUnit tu)
  throws InterruptedException, TimeoutException {
    if (isPaused) {
      return;
    }

    // An earlier pause submitted the blocking task but timed out before it ran. Waiting again on
    // the same semaphore avoids queuing a second blocking task.
    if (waitForPauseSemaphore != null) {
      waitForPause(maxWait, tu);
      return;
    }

    this.waitForPauseSemaphore = new Semaphore(0);
    this.waitForResumeSemaphore = new Semaphore(0);
    // Local copies, so the task keeps this pause's semaphores even after resume() sets the fields
    // to null.
    final Semaphore taskWaitForPauseSemaphore = waitForPauseSemaphore;
    final Semaphore taskWaitForResumeSemaphore = waitForResumeSemaphore;
    executor.submit(new Runnable() {
      public void run() {
        // Tells the pausing caller that the thread is now inside this task; everything queued
        // after it waits.
        taskWaitForPauseSemaphore.release();

        try {
          // An interrupt ends the pause without a resume, and afterResumeHook still runs.
          taskWaitForResumeSemaphore.acquire();
        } catch (InterruptedException e) {
          LOG.info("InterruptedException while paused");
        }
        afterResumeHook();
      }
    });

    waitForPause(maxWait, tu);
  }

  private void waitForPause(long maxWait, TimeUnit tu) throws InterruptedException, TimeoutException {
    // tryAcquire takes the single permit. On timeout the semaphores stay set, so a later pause
    // waits again and a later resume can still release the pending task.
    if (!waitForPauseSemaphore.tryAcquire(maxWait, tu)) {
      throw new TimeoutException("Timed out waiting for pause of " + getName());
    }
    isPaused = true;
  }

  @Override public final synchronized void resume() {
    // The released permit stays in the semaphore, so a blocking task that has not started yet
    // passes straight through when it does. Clearing the fields lets the next pause make fresh
    // semaphores.
    if (waitForPauseSemaphore != null) {
      waitForResumeSemaphore.release();
      waitForPauseSemaphore = null;
      waitForResumeSemaphore = null;
      isPaused = false;
    }
  }

  @Override public String getName() {
    return name;
  }

  public Fixture asFixture() {
    return new Fixture() {
      public void up() throws Exception { AbstractScheduledService.this.start(); }
      public void down() throws Exception { AbstractScheduledService.this.stop(); }
    };
  }
}
