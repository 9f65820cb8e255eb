/*
 * Wraps a concrete SelfTest class's public no-argument constructor so that instantiate() can build
 * a fresh instance on each call. The constructor is looked up once, by reflection, when the
 * factory is made. Classes that are unusable are rejected with IllegalArgumentException at that
 * point, so instantiate() is left with the reflective call itself, whose checked failures it wraps
 * in SelfTestException. The nested JUnit class covers four cases: an abstract class, a class with
 * only an int constructor, one with a protected no-arg constructor, and one with a public no-arg
 * constructor.
 */
package common.selftest;

import common.Called;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import org.junit.Assert;
import org.junit.Test;

import tiny.test.Leaks;

/**
 * An implementation of SelfTestAbstractFactory that requires a public zero-arg constructor.
 */
public class ZeroArgConstructorFactory<X extends SelfTest> implements SelfTestAbstractFactory<X> {
  /**
   * getConstructor() returns only public constructors, so a protected or private no-arg
   * constructor counts as missing here.
   */
  private final Constructor<X> ctor;

  public static <T extends SelfTest> ZeroArgConstructorFactory<T> make(Class<T> clazz) {
    return new ZeroArgConstructorFactory<T>(clazz);
  }

  /**
   * The abstract check comes before the constructor lookup. An abstract class can still declare a
   * public no-arg constructor that getConstructor would find, and it would then fail only later,
   * in newInstance, with InstantiationException.
   */
  public ZeroArgConstructorFactory(Class<X> clazz) throws IllegalArgumentException {
    if (Modifier.isAbstract(clazz.getModifiers())) {
      throw new IllegalArgumentException("Abstract class, cannot directly instantiate: " + clazz.getName());
    }

    try {
      this.ctor = clazz.getConstructor();
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException("No public zero-arg constructor found: " + clazz.getName(), e);
    }
  }

  /**
   * An exception thrown by the constructor body arrives as InvocationTargetException and becomes
   * the cause of the SelfTestException.
   */
  public X instantiate() {
    try {
      return ctor.newInstance();
    } catch (InstantiationException e) {
      throw new SelfTestException("Error instantiating ", e);
    } catch (IllegalAccessException e) {
      throw new SelfTestException("Error instantiating ", e);
    } catch (InvocationTargetException e) {
      throw new SelfTestException("Error instantiating ", e);
    }
  }

  @Leaks(threads = Leaks.LeakingThreadType.FUBAR)
  public static class SelfTestZeroArgConstructorFactoryTest {
    private static abstract class AbstractTest implements SelfTest {
      public AbstractTest() {
        // The constructor body throws so that any reflective call into it would surface as a
        // failure.
        throw new AssertionError("Should not be called");
      }

      public SelfTestResult call(boolean initializing) {
        return null;
      }

      public String getName() {
        return "FakeTestZero";
      }
    }

    /**
     * The modifier check runs first, so the abstract-class message is what comes back even though
     * AbstractTest does declare a public no-arg constructor.
     */
    @Test
    public void testAbstractTest() {
      try {
        ZeroArgConstructorFactory.make(AbstractTest.class);
      } catch (IllegalArgumentException e) {
        Assert.assertTrue("Wrong abstract class error message", 
                   e.getMessage().startsWith("Abstract class, cannot directly instantiate:"));
      }
    }

    /**
     * Declares only an int constructor, so getConstructor() with no arguments finds nothing.
     */
    private static class NoZeroArgCtor implements SelfTest {
      public NoZeroArgCtor(int unused) {
        throw new AssertionError("Should not be called");
      }

      public SelfTestResult call(boolean initializing) {
        return null;
      }

      public String getName() {
        return "FakeTestOne";
      }
    }

    @Test
    public void testNoZeroArgCtor() {
      try {
        ZeroArgConstructorFactory.make(NoZeroArgCtor.class);
      } catch (IllegalArgumentException e) {
        Assert.assertTrue("Wrong missing ctor error message", 
                   e.getMessage().startsWith("No public zero-arg constructor found: "));
      }
    }

    /**
     * Has a no-arg constructor, but it is protected, so the lookup yields the same
     * missing-constructor message as NoZeroArgCtor.
     */
    private static class NoPublicZeroArgCtor implements SelfTest {
      protected NoPublicZeroArgCtor() {
        throw new AssertionError("Should not be called");
      }

      public SelfTestResult call(boolean initializing) {
        return null;
      }

      public String getName() {
        return "FakeTestTwo";
      }
    }

    @Test
    public void testNoPublicZeroArgCtor() {
      try {
        ZeroArgConstructorFactory.make(NoPublicZeroArgCtor.class);
      } catch (IllegalArgumentException e) {
        Assert.assertTrue("Wrong missing ctor error message", 
                   e.getMessage().startsWith("No public zero-arg constructor found: "));
      }
    }

    private static class HasZeroArgCtor implements SelfTest {
      public static final String TEST_NAME = "FakeTestThree";
      @Called public HasZeroArgCtor() {}
      public SelfTestResult call(boolean initializing) {
        return null;
      }
      public String getName() {
        return TEST_NAME;
      }
    }

    @Test
    public void testHasPublicZeroArgCtor() {
      // The instance is made through the reflective path, so getName returning TEST_NAME shows
      // that a real HasZeroArgCtor was constructed.
      ZeroArgConstructorFactory<HasZeroArgCtor> maker = ZeroArgConstructorFactory.make(HasZeroArgCtor.class);
      HasZeroArgCtor selfTest = maker.instantiate();
      Assert.assertEquals(HasZeroArgCtor.TEST_NAME, selfTest.getName());
    }
  }
}
