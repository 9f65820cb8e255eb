/*
 * Tails a growing file: the constructor submits a copy loop to a shared pool, and fileComplete
 * passes it the final size, waits for it to finish and then closes the output. The loop ends only
 * after fileComplete is called, so it must be called even when the write fails.
 */
package common;

import org.joda.time.Duration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;

import tiny.Concurrent;

/**
 * Streams a binary file into an output stream while the file is still being written
 * (the {@link BinaryFileStreamer#fileComplete(long)} method should be invoked once the
 * write has finished).
 */
public class BinaryFileStreamer {

  private static final ExecutorService EXECUTOR_SERVICE = Concurrent.newCachedThreadPool(
      BinaryFileStreamer.class.getSimpleName());

  private final Future<?> copierTask;
  private final CountDownLatch fileComplete = new CountDownLatch(1);
  private final File file;
  private final Duration delay;
  private final OutputStream out;
  private long finalByteCount;

  public BinaryFileStreamer(File file, OutputStream out) {
    this(file, out, new Duration(200));
  }

  public BinaryFileStreamer(final File file, final OutputStream out, Duration delay) {
    this.file = file;
    this.delay = delay;
    this.out = out;
    this.copierTask = EXECUTOR_SERVICE.submit(new CallableVoid() {
      @Override
      public void run() throws IOException, InterruptedException {
        copy();
      }
    });
  }

  private void copy() throws IOException, InterruptedException {
    try (CountingInputStream in = new CountingInputStream(new BufferedInputStream(new FileInputStream(file)))) {
      // Each pass waits up to delay for the latch, then copies what is readable. Once the latch is
      // released, await returns at once and passes repeat until the count reaches finalByteCount:
      // with 800 of 1000 bytes read, one more pass runs.
      while (!fileComplete.await(delay.getMillis(), TimeUnit.MILLISECONDS) || in.getByteCount() < finalByteCount) {
        IO.copy(in, out);
      }
    }
  }

  public void fileComplete(long finalByteCount) {
    // Set before countDown, so the copier reads it only after await returns and sees the final
    // value.
    this.finalByteCount = finalByteCount;
    fileComplete.countDown();
    try {
      Concurrent.waitForFuture(copierTask);
    } finally {
      IOUtils.closeQuietly(out);
    }
  }
}
