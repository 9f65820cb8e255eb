package common;

/** Useful for wrappers that want to make minimal changes to something sort of like the wrapped class. */
public abstract class Composed<T> {

  /**
   * Public and final, so wrappers and callers can reach the wrapped object directly.
   */
  public final T target;

  protected Composed(T t) {
    this.target = t;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "-wrapper-on-" + target;
  }
}
