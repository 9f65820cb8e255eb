/*
 * Supplies the SelfTest instance that SelfTester runs on each run.
 */
package common.selftest;

public interface SelfTestAbstractFactory<X extends SelfTest> {
  public abstract X instantiate();
}
