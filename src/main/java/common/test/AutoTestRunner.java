/*
 * Runs the JUnit 3 and JUnit 4 test classes named on the command line as one suite. Timings, new
 * threads and load errors go to test.log, and pass/fail lines without timings go to results.log.
 * main picks the order of the arguments. go turns class-file paths into classes, skips suites,
 * interfaces, manual-only and blacklisted tests, then runs everything through doRun. The listener
 * callbacks here run the registered resets, start a 30-second watchdog for each test and report
 * threads the test left running. The process exits with failures plus errors when that sum is
 * nonzero.
 */
package common.test;

import common.Common;
import common.Workdir;
import common.exception.Causes;

import express.datamodel.InitializeExpress;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import junit.framework.JUnit4TestAdapter;
import junit.framework.JUnit4TestAdapterCache;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.junit.runner.Description;
import org.junit.runner.Request;
import org.junit.runner.Runner;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.manipulation.NoTestsRemainException;

import tiny.Concurrent;
import tiny.Empty;
import tiny.Rethrow;

public class AutoTestRunner extends TestRunner {

  /**
   * Registers only this runner as the listener, so events reach the testStarted, testEnded and
   * testFailed overrides below; the wait flag is ignored, and the inherited doRun(Test) used by go
   * ends up here.
   */
  public TestResult doRun(Test suite, boolean wait) {
    TestResult result = createTestResult();
    result.addListener(this);
    suite.run(result);
    return result;
  }

  public AutoTestRunner() {
    this(false);
  }

  /**
   * advanced turns on full stack traces, including nested causes, in test.log on failure. The
   * blacklist is read from autotestrunner-blacklist.txt in the work directory; a read failure is
   * only reported, and the run goes on.
   */
  public AutoTestRunner(boolean advanced) {
    this.advanced = advanced;

    blacklist = Empty.hashSet();

    FileReader fr = null;
    String blacklistFn = "autotestrunner-blacklist.txt";
    try {
      fr = new FileReader(Workdir.openFileInWorkdir(blacklistFn));
      blacklist.addAll(Common.readToList(fr));
    } catch (IOException e) {
      System.err.println("Blacklist file " + blacklistFn + " could not be read");
    } finally {
      if (fr != null) {
        try {
          fr.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private final boolean advanced;
  /**
   * Opened in go, so no listener callback may run before go has created it.
   */
  PrintStream results;
  /**
   * Gets the same failure and summary lines as results, but test-done lines without times, so two
   * runs' files can be compared line by line.
   */
  PrintStream diffable;
  private final Set<String> blacklist;
  /**
   * Holds at most one watchdog, for the running test; startDog and stopDog assert this.
   */
  Thread watchDog;
  long started;

  /**
   * Snapshot of live threads taken in testStarted and compared in testEnded.
   */
  Set<Thread> threadsBefore;

  /**
   * Interrupting wakes the watchdog from its sleep so it returns without dumping. join waits for
   * it to exit before the field is cleared, so the next startDog's assertion holds.
   */
  public void stopDog() {
    assert watchDog != null;
    watchDog.interrupt();
    try {
      watchDog.join();
    } catch (InterruptedException e) {
    }
    watchDog = null;
  }

  public void startDog(final String testName) {
    assert watchDog == null;
    watchDog = new Thread("Watchdog for " + testName) {
      @Override
      public void run() {
        try {
          // An interrupt here means stopDog ran, i.e. the test finished within 30 seconds.
          Thread.sleep(30000);
        } catch (InterruptedException ie) {
          return;
        }

        // Only reports; the slow test is not stopped, and the dump happens once per test.
        Common.Color.RED.println(testName + " has been running for a long time; dumping stacks");
        Common.dumpThreads();
      }
    };

    watchDog.start();
  }

  @Override
  public void testStarted(String testName) {
    // Resets run before the snapshot and timer, so setup work they do is not counted against the
    // test.
    for (Reset r : resets) {
      r.reset();
    }

    // -- track who is running
    threadsBefore = Thread.getAllStackTraces().keySet();

    // -- time it
    started = System.currentTimeMillis();

    System.err.printf("%n\u001B[1;4m\u001B[K %s \u001B[0m%n", testName);
    results.println("Test: " + testName + " running");

    startDog(testName);
    super.testStarted(testName);
  }

  @Override
  public void testEnded(String testName) {
    stopDog();

    long now = System.currentTimeMillis();
    // (now - started) * 0.01 turns milliseconds into the printed figure, e.g. 2500 ms elapsed
    // prints 25.00.
    double time = (now - started) * 0.01;
    results.printf("Test: " + testName + " done - %.2f%n", time);
    diffable.printf("Test: " + testName + " done%n");

    Set<Thread> after = Thread.getAllStackTraces().keySet();
    // Logs threads alive now that were missing from the snapshot; threads that started and ended
    // inside the test are not seen.
    for (Thread t : after) {
      if (!threadsBefore.contains(t)) {
        results.println("New thread: " + t);
      }
    }

    after = null;
    threadsBefore = null;

    super.testEnded(testName);
  }

  /**
   * Prints every frame with header, then recurses into each throwable from Causes.of, adding one
   * more "-- " to the prefix per nesting level.
   */
  private void printStacktrace(String header, Throwable t) {
    for (Object element : t.getStackTrace()) {
      results.println(header + element);
    }

    for (Throwable cause : Causes.of(t)) {
      results.println(header + "Caused by " + cause);
      printStacktrace(header + "-- ", cause);
    }
  }

  @Override
  public void testFailed(int status, Test test, Throwable error) {
    super.testFailed(status, test, error);

    System.err.printf("%n\u001B[1;44m\u001B[K FAILED \u001B[0m%n");

    StackTrace.terminal(error, System.err);

    Object[] list = error.getStackTrace();
    // The same one-line summary, naming the test, status, error and first stack frame, goes to
    // both logs.
    String errmsg = "Test: " + test + " " + status + " Failed: " + error.toString() + " at " + list[0];

    if (advanced) {
      printStacktrace("Stacktrace: ", error);
    }
    results.println(errmsg);
    diffable.println(errmsg);

    // sore - if the test fails, just stop
    if (System.getProperty("sore") != null) {
      // halt ends the JVM at once, skipping shutdown hooks and the remaining tests, unlike
      // System.exit.
      Runtime.getRuntime().halt(1);
    }
  }

  /**
   * A first argument of + runs the rest in advanced mode in the given order, and - does the same
   * in reverse. Any other first argument runs all arguments, itself included, in normal mode. With
   * no arguments s[0] throws, and the catch exits with status 1.
   */
  public static void main(final String[] s) {
    try {
      if (s[0].equals("-") || s[0].equals("+")) {
        List<String> tests = Arrays.asList(s).subList(1, s.length);
        if (s[0].equals("-")) {
          Collections.reverse(tests);
        }

        (new AutoTestRunner(true)).go(tests.toArray(new String[0]));
      } else {
        (new AutoTestRunner()).go(s);
      }
    } catch (Throwable t) {
      t.printStackTrace();
      System.exit(1);
    }
  }

  private void go(String[] args) throws IOException {
    TestSuite test = new TestSuite();
    results = new PrintStream(new FileOutputStream("test.log"));
    diffable = new PrintStream(new FileOutputStream("results.log"));

    // Database setup happens once, before any test class is loaded.
    InitializeExpress.checkProductionFlagsInDbSession();
    InitializeExpress.initInNewDbSession();

    System.err.print("Loading classes: ");
    for (String name0 : args) {
      try {
        // Maps a path such as ./bin/pkg/FooTest.class to pkg.FooTest; an argument already in
        // dotted form passes through unchanged.
        String name = name0.replaceAll("^[./]*bin/", "").replaceAll("\\.class$", "").replace('/', '.');

        // -- don't load the suites!
        if (name.endsWith(".AllTests")) {
          continue;
        }

        System.err.println(name);

        // Class:method selects a single test. A JUnit 3 TestCase instance is named after the
        // method, and any other class gets a JUnit 4 filter through findTestByName.
        if (name.contains(":")) {
          String[] s = name.split(":");

          Class<?> c = Class.forName(s[0]);
          Test t;

          if (TestCase.class.isAssignableFrom(c)) {
            TestCase tc = (TestCase) c.newInstance();
            tc.setName(s[1]);
            t = tc;
          } else {
            t = findTestByName(c, s[1]);
          }

          test.addTest(t);
        } else {
          Class<?> c = Class.forName(name);

          // -- random checks
          {
            if (c.getName().startsWith("junit.framework")) {
              System.err.println("Internal junit test: " + c);
              continue;
            }

            if (c.isInterface()) {
              System.err.println("Interface: " + c);
              continue;
            }

            if (SpecialTest.OnlyManual.class.isAssignableFrom(c)) {
              System.err.println("Only manual: " + c);
              continue;
            }

            // The blacklist only applies to classes that are also SpecialTest; any other listed
            // class still runs.
            if (blacklist.contains(c.getName()) && SpecialTest.class.isAssignableFrom(c)) {
              System.err.println("Blacklisted: " + c);
              continue;
            }
          }

          // A TestSuite subclass is added as an instance, a JUnit 3 Test gets a suite of its test
          // methods, and anything else is wrapped as JUnit 4.
          if (TestSuite.class.isAssignableFrom(c)) {
            TestSuite s = (TestSuite) c.newInstance();
            test.addTest(s);
          } else if (Test.class.isAssignableFrom(c)) {
            test.addTestSuite(c.asSubclass(TestCase.class));
          } else {
            Test t = new JUnit4TestAdapter((Class) c);

            int nt = t.countTestCases();
            // A JUnit 4 class with zero test cases is reported and left out of the suite.
            if (nt == 0) {
              System.err.println(c + " has no tests");
            } else {
              test.addTest(t);
            }
          }
        }
      } catch (Throwable t) {
        // A failure to load or instantiate one argument is logged, and the remaining arguments
        // still load.
        results.println("Could not initialize " + name0);
        t.printStackTrace(results);
      }
    }

    TestResult res = doRun(test);
    String s = "== " + res.failureCount() + " failures, " +
             res.errorCount() + " errors of " +
             res.runCount();
    results.println(s);
    diffable.println(s);
    System.err.println(s);
    int err = res.failureCount() + res.errorCount();
    // Exit status is failures plus errors, e.g. 2 failures and 1 error exit with 3; a clean run
    // returns normally.
    if (err != 0) {
      System.exit(err);
    }
  }

  /**
   * The runner is built once from the class. Each call to the adapter's run filters it down to the
   * one description equal to name in c, so only that method runs. A name that matches nothing
   * rethrows NoTestsRemainException with a comment instead of running nothing.
   */
  private Test findTestByName(final Class<?> c, final String name) {
    final Runner fRunner = Request.aClass(c).getRunner();
    return new JUnit4TestAdapter((Class) c) {
      @Override
      public void run(TestResult result) {
        final String descr = name + " in " + c;
        try {
          final Description matchDescr = Description.createTestDescription(c, name);
          (new Filter() {
            public String describe() {
              return descr;
            }

            public boolean shouldRun(Description description) {
              return matchDescr.equals(description);
            }
          })
          .apply(fRunner);
        } catch (NoTestsRemainException ex) {
          throw Rethrow.rethrowWithComment(ex, "No tests match " + descr);
        }
        // The notifier from the shared adapter cache forwards JUnit 4 events into this TestResult,
        // so the listener callbacks above still fire.
        fRunner.run(JUnit4TestAdapterCache.getDefault().getNotifier(result, this));

      }
    };
  }

  @Override
  protected void runFailed(String message) {
    System.err.println("Run failed " + message);
  }

  /**
   * Expects an exception thrown in a parallel task to reach the caller, inside Check.MustCrash
   * with the message fooz!.
   */
  public static class ParTest extends TestCase {
    public void testFoo() throws Exception {
      new Check.MustCrash("fooz!") {
        @Override
        public void here() throws Throwable {
          parallel(2, new Runnable() {
            @Override
            public void run() {
              throw new RuntimeException("fooz!");
            }
          });
        }
      };
    }
  }

  /**
   * Submits the same runnable tasks times onto a pool of threads daemon threads. get is called in
   * submission order, so the first failing future in that order throws an ExecutionException. The
   * finally block then interrupts the other tasks and waits at most one second for them. E.g.
   * parallel(2, r) runs r twice on two threads.
   */
  public static void parallel(int tasks, int threads, final Runnable runnable) throws Exception {
    ExecutorService threadPool = Concurrent.newFixedThreadPool(threads, Concurrent.daemonThreadFactory("Parallel"));
    List<Future<?>> futures = Empty.list();

    for (int i = 0; i < tasks; ++i) {
      futures.add(threadPool.submit(runnable));
    }

    try {
      for (Future<?> future : futures) {
        future.get(); // may throw
      }
    } finally {
      threadPool.shutdownNow();
      threadPool.awaitTermination(1, TimeUnit.SECONDS);
    }
  }

  public static void parallel(int n, Runnable runnable) throws Exception {
    parallel(n, n, runnable);
  }

  public static class Hang extends TestCase {
    /**
     * JUnit 3 only picks up methods named test*, so this loop runs only when named as Hang:hang;
     * it spins forever, which the watchdog reports after 30 seconds.
     */
    public void hang() throws Exception {
      while (true) {
      }
    }
  }

  static public interface Reset {
    void reset();
  }

  /**
   * Static, so hooks registered through register apply to every test in the process and run in
   * registration order.
   */
  static List<Reset> resets = Empty.list();

  static public void register(Reset r) {
    resets.add(r);
  }
}
