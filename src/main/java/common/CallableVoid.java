package common;

import java.util.concurrent.Callable;

/**
 * A {@link Callable} without a result: subclasses implement {@link #run()}, which may throw.
 */
public abstract class CallableVoid implements Callable<Void> {
  /**
   * Final, so subclasses only implement run(). The result is always null.
   */
  @Override
  public final Void call() throws Exception {
    run();
    return null;
  }

  protected abstract void run() throws Exception;
}
