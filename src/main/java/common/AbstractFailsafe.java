/*
 * Watches an operation run by the constructing thread: a task on a one-thread executor waits up to
 * the timeout for close, and if close is not reached in time it logs where that thread is and
 * calls cancelOperation from the executor's thread. Use it in try-with-resources so close runs on
 * every exit.
 */
package common;

import common.test.StackTrace;

import org.joda.time.Duration;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

import tiny.Concurrent;

public abstract class AbstractFailsafe implements AutoCloseable {

  private static final Log LOG = Common.getLog();

  private final CountDownLatch cd = new CountDownLatch(1);
  private final ExecutorService executor = Concurrent.newSingleThreadExecutor(getClass().getSimpleName());

  protected AbstractFailsafe(final Duration timeout) {
    final Thread callingThread = Thread.currentThread();
    final String callingThreadName = callingThread.getName();
    executor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          try (Concurrent.ThreadName tn = Concurrent.appendThreadName(callingThreadName)) {
            // Returns false only when the timeout expired before close counted the latch down.
            if (!cd.await(timeout.getMillis(), TimeUnit.MILLISECONDS)) {
              LOG.warn(String.format("Forcibly aborting operation on behalf of %s, currently at:\n%s",
                  callingThreadName, StackTrace.toString(callingThread.getStackTrace())));
              cancelOperation();
            }
          }
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
        }
      }
    });
  }

  protected abstract void cancelOperation();

  @Override
  public void close() {
    cd.countDown();
    executor.shutdown();
  }
}
