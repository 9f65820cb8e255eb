/*
 * Unit tests that run stub self tests through SelfTester's package-private hook and match the text
 * report against regular expressions. The cases check that tests appear in argument order, that
 * each entry shows its own status and key/value detail, and that the header shows the worst
 * status. The last case shows an exception inside one test turns that entry into Error with a
 * stack trace, while later tests still run.
 */
package common.selftest;

import common.test.RegexMatcher;

import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SelfTesterTest {
  /**
   * Matches the timestamp line that opens each report; it checks only digits and separators, not a
   * particular date format.
   */
  private static final String TIMESTAMP_REGEX = "\\d+-\\d+-\\d+ \\d+:\\d+:\\d+\\.\\d+\n";

  /**
   * SelfTester is abstract with no abstract methods, so this empty subclass just makes it
   * instantiable. The checks its constructor registers don't run here because
   * runSelfTestsForUnitTests ignores factories.
   */
  private static class SelfTesterStub extends SelfTester {
    public SelfTesterStub(String name) {
      super(name);
    }
  }

  private static class SelfTestStub extends SelfTestBase {
    private final String key;
    private final String value;
    private final RuntimeException exception;
    private final AppStatus status;

    public SelfTestStub(String name, AppStatus status, String key, String value, RuntimeException exception) {
      super(name);
      this.status = status;
      this.key = key;
      this.value = value;
      this.exception = exception;
    }

    /**
     * Throwing comes before addDetail, so an exception stub's key/value never reaches the report.
     */
    @Override public AppStatus doTest(boolean initializing) {
      if (exception != null) {
        throw exception;
      }
      addDetail(new KeyValueTestDetail(key, value));
      return status;
    }
  };

  private SelfTestStub testOne;
  private SelfTestStub testTwo;
  private SelfTestStub testWarn;
  private SelfTestStub testError;
  private SelfTestStub testException;

  private SelfTesterStub selfTester;


  /**
   * Fresh stubs are built before every test because SelfTestBase keeps added details on the
   * instance.
   */
  @Before public void setUp() {
    selfTester = new SelfTesterStub("testJVM");
    testOne = new SelfTestStub("TestOne", SelfTest.AppStatus.READY, "k1", "Hello World", null);
    testTwo = new SelfTestStub("TestTwo", SelfTest.AppStatus.READY, "k2", "Juicy Fruit", null);
    testWarn = new SelfTestStub("TestWarn", SelfTest.AppStatus.WARNING, "k3", "Dentyne", null);
    testError = new SelfTestStub("TestError", SelfTest.AppStatus.ERROR, "k4", "foo Bar baz!!", null);
    testException = new SelfTestStub("TestException", SelfTest.AppStatus.READY, "k5", "Didn't fail on exception!!!", new NullPointerException("Force failure"));
  }

  @Test public void testNominal() {
    String rslt = selfTester.runSelfTestsForUnitTests(false, testOne, testTwo);
    // The elapsedTime pattern accepts a whole or two-decimal number, a space, then an optional m,
    // n or u before s, so the match doesn't depend on how long a test took.
    Assert.assertThat(rslt, RegexMatcher.matches(TIMESTAMP_REGEX +
    		"jvm=testJVM,overallStatus=Ready,testMillis=\\d+\n" +
    		"test=TestOne,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=Ready\n" +
    		  "\tk1=Hello World\n" +
    		"test=TestTwo,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=Ready\n" +
    		  "\tk2=Juicy Fruit\n"));
  }

  @Test public void testWarning() {
    // One WARNING among READY results lifts the header status to Warning.
    String rslt = selfTester.runSelfTestsForUnitTests(false, testOne, testWarn, testTwo);
    Assert.assertThat(rslt, RegexMatcher.matches(TIMESTAMP_REGEX +
        "jvm=testJVM,overallStatus=Warning,testMillis=\\d+\n" +
        "test=TestOne,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=Ready\n" +
        "\tk1=Hello World\n" +
        "test=TestWarn,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=Warning\n" +
        "\tk3=Dentyne\n" +
        "test=TestTwo,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=Ready\n" +
        "\tk2=Juicy Fruit\n"));
  }

  @Test public void testError() {
    // ERROR outranks WARNING, so the header shows Error.
    String rslt = selfTester.runSelfTestsForUnitTests(false, testOne, testWarn, testError, testTwo);
    Assert.assertThat(rslt, RegexMatcher.matches(TIMESTAMP_REGEX +
        "jvm=testJVM,overallStatus=Error,testMillis=\\d+\n" +
        "test=TestOne,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=Ready\n" +
        "\tk1=Hello World\n" +
        "test=TestWarn,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=Warning\n" +
        "\tk3=Dentyne\n" +
        "test=TestError,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=Error\n" +
        "\tk4=foo Bar baz!!\n" +
        "test=TestTwo,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=Ready\n" +
        "\tk2=Juicy Fruit\n"));
  }

  @Test public void testUnexpectedExceptionHandling() {
    String rslt = selfTester.runSelfTestsForUnitTests(false, testOne, testWarn, testException, testTwo);
    // The output is split at the exception test's entry so the text before, at and after it is
    // checked separately.
    Assert.assertThat(rslt.substring(0, rslt.indexOf("test=TestException")), RegexMatcher.matches(TIMESTAMP_REGEX +
        "jvm=testJVM,overallStatus=Error,testMillis=\\d+\n" +
        "test=TestOne,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=Ready\n" +
        "\tk1=Hello World\n" +
        "test=TestWarn,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=Warning\n" +
        "\tk3=Dentyne\n"));
    // DOTALL lets ".*" run across the stack-trace lines. The status is Error although the stub was
    // built with READY.
    Assert.assertThat("Didn't get NullPointerException as expected for exception test: "  + rslt, rslt.substring(rslt.indexOf("test=TestException")),
        RegexMatcher.contains("test=TestException,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=Error\n" +
            "\tjava.lang.NullPointerException: Force failure.*", Pattern.DOTALL));
    // TestTwo still runs and reports normally after the failing test.
    Assert.assertThat(rslt.substring(rslt.indexOf("test=TestTwo")), RegexMatcher.matches("test=TestTwo,elapsedTime=\\d+(\\.\\d\\d)? [mnu]?s,status=Ready\n" +
        "\tk2=Juicy Fruit\n"));
  }

}
