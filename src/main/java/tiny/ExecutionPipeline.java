package tiny;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Consecutive batches are processed sequentially by multiple threads, one thread per stage.
 * Stage 1 output is stage 2 input and so on. Output of last stage will be passed to provided stage.
 * The first thread is processing batch N stage 1, the second is processing batch (N-1) stage 2
 * and so on.
 */
public class ExecutionPipeline<Input> implements AutoCloseable {

  private static final Log LOG = LogFactory.getLog(ExecutionPipeline.class);

  /** @see #addStage(String, PipelineStage) */
  public static class PipelineBuilder<FirstInput, StageOut> {
    private final PipelineBuilder<FirstInput, ?> previousStage;
    private final int stageNum;
    private final String name;
    private final PipelineStage<?, StageOut> stage;

    private PipelineBuilder(PipelineBuilder<FirstInput, ?> previousStage,
                            String name,
                            PipelineStage<?, StageOut> stage) {
      this.previousStage = previousStage;
      // Stages are numbered from 1 in the order they were added.
      this.stageNum = previousStage == null ? 1 : previousStage.stageNum + 1;
      this.name = name;
      this.stage = stage;
    }

    /**
     * Add a stage to this pipeline.
     * @see PipelineBuilder#build(String, PipelineEndStage)
     */
    public <NextStageOut> PipelineBuilder<FirstInput, NextStageOut> addStage(
        String name, PipelineStage<StageOut, NextStageOut> stage) {
      return new PipelineBuilder<>(this, name, stage);
    }

    /**
     * Build a pipeline from current builder and the provided final stage.
     * Submit inputs and the ending stage will be called in same order.
     */
    public ExecutionPipeline<FirstInput> build(String endStageName, PipelineEndStage<StageOut> endStage) {
      return build(endStageName, endStage, null);
    }

    /**
     * <pre>
     * Build a pipeline from current builder and the provided final stage.
     * Submit inputs and the ending stage will be called in same order.
     *
     * Context will be appended to thread name along with stage name.
     * </pre>
     */
    public ExecutionPipeline<FirstInput> build(String endStageName,
                                               PipelineEndStage<StageOut> endStage,
                                               String context) {
      // By default each stage handler runs directly on its stage thread.
      return build(endStageName, endStage, context, new Executor() {
        @Override
        public void execute(Runnable command) {
          command.run();
        }
      });
    }

    /**
     * Build a pipeline with the specified wrapper around every stage handler.
     */
    public ExecutionPipeline<FirstInput> build(String endStageName, PipelineEndStage<StageOut> endStage,
                                               String context, Executor wrapper) {
      PipelineStage<StageOut, Void> lastStage = new PipelineStage<StageOut, Void>() {
        @Override public Void doStage(StageOut in) throws Exception {
          endStage.doStage(in);
          return null;
        }
      };

      // For endStageOnly() the placeholder builder with no stage is dropped, and the end stage
      // becomes stage 1.
      return new ExecutionPipeline<>(stage == null
          ? new PipelineBuilder<FirstInput, Void>(null, endStageName, lastStage)
          : addStage(endStageName, lastStage), context, wrapper);
    }
  }

  public interface PipelineEndStage<StageIn> {
    /** Do last stage processing for given input */
    void doStage(StageIn in) throws Exception;
  }

  public interface PipelineStage<StageIn, StageOut> {
    /** Do processing for given input and return output */
    StageOut doStage(StageIn in) throws Exception;
  }

  /** A poison pill object to signal end of execution */
  private static final Object PIPELINE_FLUSH = new Object();

  private final ExecutorService executor = Concurrent.newCachedThreadPool("Pipeline");
  private final SynchronousQueue<Input> input;
  private final List<Future<?>> futures = Empty.list();

  /**
   * Null until the first submit(), so elapsed time covers submitted work only.
   */
  private Long firstSubmitNs;
  private int submitCount;
  private volatile Throwable error;

  private <EndStage> ExecutionPipeline(PipelineBuilder<Input, ?> lastStage, String context, Executor wrapper) {
    // Trailing space keeps the thread name readable, e.g. stage 2 named "parse" with context "job"
    // becomes "2 job parse".
    context = context == null ? "" : (context + " ");
    PipelineBuilder<Input, ?> stagePtr = lastStage;
    SynchronousQueue<Object> outQueuePtr = null;
    // Start tasks as we go from last stage to first stage.
    while (stagePtr != null) {
      final PipelineBuilder<Input, ?> currentStage = stagePtr;
      final SynchronousQueue<Object> inQueue = new SynchronousQueue<>();
      final SynchronousQueue<Object> outQueue = outQueuePtr;

      submit(currentStage.stageNum + " " + context + currentStage.name, wrapper, new Callable<Void>() {

        @Override public Void call() throws InterruptedException {
          int count = 0;
          while (true) {
            Object fromPrevStage = readInput(inQueue, outQueue);
            // Null here means the flush signal was received; inputs themselves are never null.
            if (fromPrevStage == null) {
              return null;
            }
            long startNs = System.nanoTime();
            Object stageOut;
            try {
              stageOut = ((PipelineStage<Object, Object>) Utils.uncheckedCast(Preconditions.checkNotNull(
                  currentStage.stage,
                  "Stage %s returned null",
                  currentStage.name)))
                  .doStage(fromPrevStage);
              // Only the last stage, which has no output queue, may return null. A null output
              // would otherwise fail on the queue put.
              if (outQueue != null && stageOut == null) {
                throw new IllegalArgumentException(
                    "Output of stage " + currentStage.name + " was null for input " + fromPrevStage);
              }
            } catch (Throwable t) {
              // Recorded so that the next submit() or close() rethrows this failure on the
              // caller's thread.
              error = t;
              //Discard remaining items until the flush signal so that
              //upstream stages are not blocked, then fail.
              while (readInput(inQueue, outQueue) != null) {
              }
              throw Rethrow.uncheckedThrow(t);
            }
            String elapsed = elapsed(startNs);

            if (outQueue != null) {
              // SynchronousQueue hands the item over directly, so this blocks until the next stage
              // takes it. No stage gets more than one item ahead.
              outQueue.put(stageOut);
            }
            LOG.debug(String.format("Batch %s completed in %s", ++count, elapsed));
          }
        }

        private Object readInput(SynchronousQueue<Object> inQueue, SynchronousQueue<Object> outQueue) throws InterruptedException {
          Object fromPrevStage = inQueue.take();
          // The flush signal is forwarded downstream before this stage stops, so every stage ends
          // in order.
          if (fromPrevStage == PIPELINE_FLUSH) {
            // Signal next stage to stop
            if (outQueue != null) {
              outQueue.put(PIPELINE_FLUSH);
            }
            return null;
          } else {
            return fromPrevStage;
          }
        }
      });
      stagePtr = currentStage.previousStage;
      outQueuePtr = inQueue;
    }
    // After the loop this holds stage 1's input queue, which is where submitted inputs enter the
    // pipeline.
    this.input = (SynchronousQueue<Input>) Utils.uncheckedCast(outQueuePtr);
    // Tasks were added from last stage to first; reversing lets close() wait for them in stage
    // order.
    CollUtils.reverse(futures);
  }

  private void submit(final String threadName, final Executor wrapper, final Callable<Void> task) {
    futures.add(executor.submit(new Runnable() {
      @SneakyThrows
      @Override public void run() {
        try (
            Concurrent.ThreadName tn = Concurrent.setThreadName(threadName)) {
          wrapper.execute(new Runnable() {
            @Override public void run() {
              try {
                task.call();
              } catch (Exception e) {
                throw Rethrow.uncheckedThrow(e);
              }
            }
          });
        }
      }
    }));
  }

  /**
   * See class javadoc.
   * @param <StageOut> matching generic parameter of next PipelineStage.
   * @return pipeline builder
   */
  public static <StageIn, StageOut> PipelineBuilder<StageIn, StageOut> addStage(
      String name, PipelineStage<StageIn, StageOut> stage) {
    Preconditions.checkNotNull(name, "Name is required");
    Preconditions.checkNotNull(stage, "Stage is required");
    return new PipelineBuilder<>(null, name, stage);
  }

  /**
   * A utility to simplify logic using pipeline when only ending stage is used.
   * @return pipeline builder which does nothing on its own and only the ending stage does its job
   * using input only. Inputs are passed to ending stage on same order they are submitted to
   * created pipeline.
   */
  public static <StageIn> PipelineBuilder<StageIn, StageIn> endStageOnly() {
    return new PipelineBuilder<>(null, null, null);
  }

  /**
   * Submit an input to the first pipeline stage.
   */
  public ExecutionPipeline<Input> submit(Input in) throws InterruptedException {
    Preconditions.checkNotNull(in);
    if (firstSubmitNs == null) {
      firstSubmitNs = System.nanoTime();
    }
    submitCount++;
    put(in);
    return this;
  }

  /**
   * Signal end of execution of current pipeline and block until all inputs
   * are consumed by last stage.
   * <pre>
   * When exiting successfully, {@link #submit(Object)} can no longer be called.
   *
   * If one stage throws an exception, it is rethrown immediately and exception of other stage
   * will be discarded.
   * </pre>
   */
  @Override public void close() throws InterruptedException {
    // After handleError() has shut the executor down, no stage takes from the queue, so putting
    // the flush signal would block.
    if (executor.isShutdown()) {
      // Pipeline was aborted
      return;
    }
    // Blocks until stage 1 takes the flush signal.
    put(Utils.uncheckedCast(PIPELINE_FLUSH));
    for (Future<?> task : futures) {
      try {
        task.get();
      } catch (ExecutionException e) {
        // The error recorded by a stage is rethrown in place of the ExecutionException wrapper.
        throw handleError(error != null
            ? error
            : new IllegalStateException("Error occurred while waiting for tasks to finish", e.getCause()));
      }
    }
    executor.shutdown();
    // Waits at most 10 seconds; the result is ignored.
    executor.awaitTermination(10, TimeUnit.SECONDS);
    LOG.debug("Pipeline completed in " + elapsed(firstSubmitNs) + ", " + submitCount + " batches");
  }

  private void put(Input in) throws InterruptedException {
    // Fail fast once any stage has failed instead of handing it more input.
    if (error != null) {
      throw handleError(error);
    }
    input.put(in);
  }

  /**
   * Never returns normally. The Error return type lets callers write "throw handleError(...)".
   * shutdownNow() interrupts stage threads blocked on their queues.
   */
  private Error handleError(Throwable cause) {
    executor.shutdownNow();
    throw Rethrow.uncheckedThrow(cause);
  }

  private String elapsed(Long startNs) {
    // "-" is shown when nothing was submitted.
    return startNs == null ? "-" : Format.formatElapsedMsPretty((System.nanoTime() - startNs));
  }

  /**
   * Declares that the given exception type can be thrown, so that callers can
   * use the pipeline where that exception type has to be handled.
   */
  public <E extends Exception> ExecutionPipeline<Input> canThrow(Class<E> clazz) throws E {
    // Has no effect at runtime; only the throws clause matters to the compiler.
    return this;
  }
}
