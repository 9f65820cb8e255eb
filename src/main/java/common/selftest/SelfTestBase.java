/*
 * Base for self tests that runs a subclass's doTest, times it, and packs whatever properties,
 * property blocks and details the subclass added into a SelfTestResult. Settings come from a
 * Properties object, by default a shared cached one, with every key prefixed by the test name. A
 * RuntimeException from doTest becomes an ERROR result carrying the stack trace.
 */
package common.selftest;

import common.CachedFileThrows;
import common.Workdir;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import tiny.Empty;
import tiny.Strings;

public abstract class SelfTestBase implements SelfTest {
  private static final CachedFileThrows.CachedFile<Properties> CACHED_PROPERTIES =
    Workdir.cachePrivateProperties("selftests", false);

  private final String name;
  private final Properties props;
  /**
   * These collections belong to the instance and are not cleared between calls, so a second call
   * on the same object reports entries from both runs.
   */
  private final Map<String, Object> resultProperties;
  private final List<SelfTestPropertyBlock> resultPropertyBlocks;
  private final List<TestDetail> resultDetails;

  protected SelfTestBase(String name) {
    this(name, null);
  }

  protected SelfTestBase(String name, Properties props) {
    this.resultProperties = Empty.linkedHashMap();
    this.resultPropertyBlocks = Empty.list();
    this.name = name;
    // A null props falls back to the shared cached selftests properties.
    this.props = props == null ? CACHED_PROPERTIES.get() : props;
    this.resultDetails = Empty.list();
  }

  @Override public final SelfTestResult call(boolean initializing) {
    long start = System.nanoTime();
    // Only RuntimeException is caught. When one is caught, anything already added through
    // addTestProperty or addDetail is dropped and the result holds just the stack trace.
    try {
      AppStatus appStatus = doTest(initializing);
      // The elapsed time is computed before makeResult runs, so it covers doTest alone.
      return makeResult(appStatus, System.nanoTime() - start);
    } catch (RuntimeException e) {
      // Oopsie - unexpected exception outside of result-adding.
      return new SelfTestResult(AppStatus.ERROR, (getName()), System.nanoTime() - start, null, null, Arrays.<TestDetail>asList(new StackTraceTestDetail(e)));
    }
  }

  protected String getProperty(String propName, String defaultValue) {
    // Keys are scoped by test name, e.g. a test named "TestOne" asking for "limit" reads
    // "TestOne.limit".
    return props.getProperty(name + "." + propName, defaultValue);
  }

  protected double getProperty(String propName, double defaultValue) {
    // The raw string is fetched with a null default so the parser, not Properties, decides when
    // defaultValue applies; the long, int and boolean overloads work the same way.
    return Strings.parseDoubleOrDefault(getProperty(propName, null), defaultValue);
  }

  protected long getProperty(String propName, long defaultValue) {
    return Strings.parseLongOrDefault(getProperty(propName, null), defaultValue);
  }

  protected int getProperty(String propName, int defaultValue) {
    return Strings.parseIntOrDefault(getProperty(propName, null), defaultValue);
  }

  protected boolean getProperty(String propName, boolean defaultValue) {
    return Strings.parseBooleanOrDefault(getProperty(propName, null), defaultValue);
  }

  protected abstract AppStatus doTest(boolean initializing);

  protected void addTestProperty(String key, Object value) {
    resultProperties.put(key, value);
  }

  protected void addTestPropertyBlock(String blockLabel, String blockName, TestDetail detail) {
    resultPropertyBlocks.add(new SelfTestPropertyBlock(blockLabel, blockName, detail));
  }

  protected void addDetail(TestDetail detail) {
    resultDetails.add(detail);
  }

  protected void addDetails(List<TestDetail> details) {
    resultDetails.addAll(details);
  }

  public SelfTestResult makeResult(AppStatus overallStatus, final long elapsedNanos) {
    // The result receives these lists themselves, not copies, because the SelfTestResult
    // constructor stores the references it is given.
    return new SelfTestResult(overallStatus, getName(), elapsedNanos, resultProperties, resultPropertyBlocks, resultDetails);
  }

  @Override
  public final String getName() {
    return name;
  }

}
