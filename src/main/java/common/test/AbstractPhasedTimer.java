/*
 * Tracks one active named phase at a time, getting each phase's box through the memoizing map,
 * whose loadValueForKey calls createBox. start closes the previous phase's box with endPhase
 * before opening the new one with startPhase, and stop is start(null), which only closes.
 */
package common.test;

import tiny.LinkedMemoizingMap;
import tiny.MemoizingMap;

public abstract class AbstractPhasedTimer<X> {

  private final MemoizingMap<Object, X> map = new LinkedMemoizingMap<Object,X>() {

    @Override
    @SuppressWarnings("sync-override")
    public X loadValueForKey(Object k) {
      return createBox();
    }
  };

  private String currentPhase = null;

  public void start(String phase) {
    if (currentPhase != null) {
      endPhase(map.get(currentPhase));
    }

    currentPhase = phase;

    if (phase != null) {
      startPhase(map.get(currentPhase));
    }
  }

  public void stop() {
    start(null);
  }

  public String getCurrentPhase() {
    return currentPhase;
  }

  @Override
  public String toString() {
    return map.toString();
  }

  protected abstract X createBox();

  protected abstract void startPhase(X box);
  protected abstract void endPhase(X box);
}
