/*
 * Combines two fixtures into one. The up and down methods each make a separate Fixture.Run.with
 * call on the outer fixture, so the outer fixture wraps inner set-up and inner tear-down
 * independently.
 */
package common;

import tiny.Fixture;

import java.util.concurrent.Callable;

/** Runs the set-up and tear-down of the inner fixture within the outer fixture. */
class CommonClosure4 implements Fixture {
  private final Fixture outer;
  private final Fixture inner;

  CommonClosure4(Fixture outer, Fixture inner) {
    this.outer = outer;
    this.inner = inner;
  }

  @Override
  public void up() throws Exception {
    Fixture.Run.with(this.outer, new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        inner.up();
        // Returns null only to satisfy Callable<Void>.
        return null;
      }
    });
  }

  @Override
  public void down() throws Exception {
    Fixture.Run.with(this.outer, new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        inner.down();
        return null;
      }
    });
  }
}
