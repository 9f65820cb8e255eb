/*
 * Keeps self-test factories grouped by category. On request it builds the tests for the chosen
 * categories, runs them one after another, and returns the worst status with a text or JSON
 * report. Every subclass starts with a memory check under HEALTH and a Java stats check under
 * INFO. The initialization flag is read once per run and passed to each test, and runs ending in
 * ERROR or WARNING are logged.
 */
package common.selftest;

import common.Common;

import tiny.Func;
import tiny.Funcs;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import tiny.CollUtils;
import tiny.Empty;
import tiny.MemoizingMap;
import tiny.Pair;

public abstract class SelfTester {

  public interface InitializationChecker {
    boolean isInitializing();
  }

  public enum SelfTestCategory {
    HEALTH,
    INFO,
    DB_STATE_SLA,
    PROCESS_STATE_SLA,
  }

  /**
   * INITIALIZING is absent, so a run whose worst status is INITIALIZING is not logged.
   */
  private static final Set<SelfTest.AppStatus> STATUSES_TO_LOG = EnumSet.of(SelfTest.AppStatus.ERROR, SelfTest.AppStatus.WARNING);

  /**
   * Default for subclasses without a startup phase: tests always receive false.
   */
  private static final InitializationChecker NO_INITIALIZATION_PHASE = new InitializationChecker() {
    @Override public boolean isInitializing() {
      return false;
    }
  };

  private final String name;
  private final InitializationChecker initializationChecker;

  /**
   * A category's set comes from loadValueForKey as an empty HashSet; addTestFactory relies on get
   * returning that same set later. Being a HashSet, run order within a category doesn't follow
   * registration order, and factories equal under equals are kept once.
   */
  private final MemoizingMap<SelfTestCategory, Set<SelfTestAbstractFactory<?>>> testMakersByCategory =
      new MemoizingMap<SelfTestCategory, Set<SelfTestAbstractFactory<?>>>() {
        @Override protected Set<SelfTestAbstractFactory<?>> loadValueForKey(SelfTestCategory category) {
          return Empty.hashSet();
        }
      };

  protected SelfTester(String name) {
    this(name, NO_INITIALIZATION_PHASE);
  }
  protected SelfTester(String name, InitializationChecker initializationChecker) {
    this.name = name;
    this.initializationChecker = initializationChecker;

    // Registered in the constructor, so these two checks exist for every subclass, test stubs
    // included.
    addTestFactory(SelfTestCategory.HEALTH, ZeroArgConstructorFactory.make(MemoryUsageCheck.class));
    addTestFactory(SelfTestCategory.INFO, ZeroArgConstructorFactory.make(JavaStatsCheck.class));
  }

  protected final void addTestFactory(SelfTestCategory category, SelfTestAbstractFactory<?> factory) {
    testMakersByCategory.get(category).add(factory);
  }

  protected final <X extends SelfTest> void addTestFactory(SelfTestCategory category, Class<X> selfTestClass) {
    testMakersByCategory.get(category).add(ZeroArgConstructorFactory.make(selfTestClass));
  }

  public String testApp(Set<SelfTestCategory> categories, boolean outputAsJson) {
    // testApp and getOverallStatus each run every selected test anew; getOverallStatus still
    // builds the text report and discards it.
    return getOverallStatusAndResults(categories, outputAsJson).second;
  }

  public SelfTest.AppStatus getOverallStatus(Set<SelfTestCategory> categories) {
    return getOverallStatusAndResults(categories, false).first;
  }

  public Pair<SelfTest.AppStatus, String> getOverallStatusAndResults(Set<SelfTestCategory> categories, boolean outputAsJson) {
    // started is taken before the tests are instantiated, so testMillis includes creating them.
    long started = System.nanoTime();
    List<SelfTestResult> testResults = getTestResults(makeTests(categories), initializationChecker.isInitializing());
    String rslt = outputAsJson ? SelfTestResult.formatAsJson(name, started, testResults) : SelfTestResult.formatForPeople(name, started, testResults);
    // The status is computed apart from the report but from the same results, so the two agree.
    SelfTest.AppStatus overallStatus = SelfTestResult.getOverallStatus(testResults);
    if (STATUSES_TO_LOG.contains(overallStatus)) {
      Common.getLog().warn("Self tests returned warning or error:\n" + rslt);
    }
    return Pair.cons(overallStatus, rslt);
  }

  private List<SelfTest> makeTests(Set<SelfTestCategory> categories) {
    // Concatenates the per-category lists in the iteration order of the categories set; a category
    // with no factories adds nothing.
    return CollUtils.flatten(Funcs.map(categories, new Func<SelfTestCategory, Collection<? extends SelfTest>>() {
      @Override public Collection<? extends SelfTest> call(SelfTestCategory category) {
        return Funcs.map(testMakersByCategory.get(category), new Func<SelfTestAbstractFactory<?>, SelfTest>() {
          @Override public SelfTest call(SelfTestAbstractFactory<?> factory) {
            return factory.instantiate();
          }
        });
      }
    }));
  }

  /**
   * Package-private hook that runs the given instances in argument order, bypassing factories,
   * categories and the warning log.
   */
  String runSelfTestsForUnitTests(boolean initializing, SelfTest... tests) {
    long started = System.nanoTime();
    return SelfTestResult.formatForPeople(name, started, getTestResults(Arrays.asList(tests), initializing));
  }

  protected List<SelfTestResult> getTestResults(Collection<SelfTest> tests, final boolean initializing) {
    // Tests run one at a time. A SelfTest that doesn't extend SelfTestBase and throws ends the
    // whole run, since nothing here catches.
    return Funcs.map(tests, new Func<SelfTest, SelfTestResult>() {
          @Override public SelfTestResult call(SelfTest selfTest) {
            return selfTest.call(initializing);
          }
    });
  }
}
