/*
 * A value cell held in a Context, with wrappers around another Box. BoxWrapper forwards clear, set
 * and getOr. ReadBox rejects writes with an exception. QuietReadBoxWrapper ignores writes.
 * ObservableBox tells a listener after changes.
 */
package wellavik.pub.ctx;

/** An item stored in an {@link Context} */
public interface Box<X> {
  public void clear();
  public X getOr(X defaultValue);
  public boolean set(X x);

  public abstract class BoxWrapper<X> implements Box<X> {
    private final Box<X> b;
    public BoxWrapper(Box<X> b) {
      this.b = b;
    }

    @Override public void clear() { b.clear(); }
    @Override public boolean set(X x) { return b.set(x); }
    @Override public X getOr(X defaultValue) { return b.getOr(defaultValue); }
  }

  public abstract class ReadBox<X> implements Box<X> {
    @Override public void clear() { throw new RuntimeException("Not allowed"); }
    @Override public boolean set(X x) { throw new RuntimeException("Not allowed"); }

    /**
     * The returned box ignores the default and always yields x, even when x is null.
     */
    public static <X> ReadBox<X> constant(final X x) {
      return new ReadBox<X>() {
        @Override public X getOr(X defaultValue) { return x; }
      };
    }
  }

  public static class QuietReadBoxWrapper<X> extends BoxWrapper<X> {
    public QuietReadBoxWrapper(Box<X> b) {
      super(b);
    }

    @Override public void clear() {
    }
    @Override public boolean set(X x) {
      return false;  // modifications to the QuietReadBox will be quietly supressed
    }
  }

  public interface BoxListener {
    void updated();
  }

  public static class ObservableBox<X> extends BoxWrapper<X> {

    private final BoxListener boxListener;

    public ObservableBox(Box<X> box, BoxListener boxListener) {
      super(box);
      this.boxListener = boxListener;
    }

    /**
     * Notifies on every clear, even when the box held nothing.
     */
    @Override public void clear() {
      super.clear();
      boxListener.updated();
    }

    @Override public boolean set(X x) {
      boolean updated = super.set(x);
      // The listener fires only when the wrapped box reports a change, so it depends on that box's
      // return value.
      if (updated) boxListener.updated();
      return updated;
    }

  }

}
