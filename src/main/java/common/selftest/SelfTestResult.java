/*
 * Holds the outcome of one test run and offers static formatters that merge many results into one
 * report. Each formatter folds the statuses with pickWorst starting from READY, so an empty list
 * reports Ready and a single ERROR makes the whole report Error. formatForPeople builds multi-line
 * text from each result's toString. formatAsJson nests each result under its test name, and
 * formatAndParseJson parses that JSON back. The started argument must be a System.nanoTime reading
 * because testMillis subtracts it from one.
 */
package common.selftest;

import com.google.gson.Gson;

import common.Common;

import tiny.Func;
import tiny.Funcs;
import org.joda.time.DateTime;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.mortbay.util.ajax.JSON;

import tiny.Empty;
import tiny.Format;
import tiny.Strings;

public class SelfTestResult {
  private final String testName;
  private final SelfTest.AppStatus status;
  private final String elapsedTime;
  private final Map<String, Object> testProperties;
  private final List<SelfTestPropertyBlock> testPropertyBlocks;
  private final List<? extends TestDetail> testDetails;

  public SelfTestResult(SelfTest.AppStatus status, String testName, long elapsedNanos, Map<String, Object> testProperties,
                        List<SelfTestPropertyBlock> testPropertyBlocks, List<? extends TestDetail> details) {
    this.testName = testName;
    this.status = status;
    // The elapsed time is formatted once here, so only the string is kept.
    this.elapsedTime = Format.formatPrettyButShort(elapsedNanos, TimeUnit.NANOSECONDS);
    // Null collections become empty ones so toString and addSelfToMap need no null checks.
    this.testProperties = testProperties == null ? Empty.<String, Object>linkedHashMap() : testProperties;
    this.testPropertyBlocks = testPropertyBlocks == null ? Collections.<SelfTestPropertyBlock>emptyList() : testPropertyBlocks;
    this.testDetails = details == null ? Empty.<TestDetail>list() : details;
  }

  public SelfTest.AppStatus getStatus() {
    return status;
  }

  @Override public String toString() {
    String testPropsStr = testProperties.isEmpty() ? "" : "," + Strings.joinObjects(",", testProperties);
    String propBlocks = propertyBlocksToString();
    if (!propBlocks.isEmpty()) {
      propBlocks = "\n\t" + propBlocks;
    }
    String details = testDetails.isEmpty() ? "" : "\n\t" + Strings.joinObjects("\n\t", testDetails);
    // Yields e.g. "test=TestOne,elapsedTime=...,status=Ready", then any properties on the same
    // line, then each property block and each detail on its own tab-indented line, such as
    // "\n\tk1=Hello World".
    return String.format("test=%s,elapsedTime=%s,status=%s%s%s%s", testName, elapsedTime, status.toPrettyString(), testPropsStr, propBlocks, details);
  }

  private String propertyBlocksToString() {
    return Strings.joinObjects("\n\t", testPropertyBlocks);
  }

  public static String formatForPeople(String jvmName, long started, List<? extends SelfTestResult> results) {
    // now is taken on entry, so testMillis spans from started to the call and excludes the
    // formatting itself.
    long now = System.nanoTime();
    List<String> lines = Empty.list();
    SelfTest.AppStatus overallStatus = SelfTest.AppStatus.READY;
    for (SelfTestResult rslt : results) {
      overallStatus = overallStatus.pickWorst(rslt.getStatus());
      lines.add(rslt.toString());
    }
    // The header goes in at index 0 after the loop because the overall status is only known once
    // every result has been folded in; the timestamp sits on its own line above it.
    lines.add(0, String.format("%s%njvm=%s,overallStatus=%s,testMillis=%d", Format.DATE_HOUR_MINUTE_SECOND_MS_FORMATTER.print(new DateTime()),
        jvmName, overallStatus.toPrettyString(), TimeUnit.MILLISECONDS.convert(now - started, TimeUnit.NANOSECONDS)));
    return Strings.join("\n", lines) + "\n";
  }

  public static String formatAsJson(String jvmName, long started, List<? extends SelfTestResult> results) {
    long now = System.nanoTime();
    // Test names share the top level with "timestamp", "jvm" and "testMillis", so a test with one
    // of those names overwrites it. A test named "overallStatus" is itself overwritten after the
    // loop, and duplicate test names keep only the last result.
    Map<String, Object> jsonMap = Empty.hashMap();
    jsonMap.put("timestamp", Format.DATE_HOUR_MINUTE_SECOND_MS_FORMATTER.print(new DateTime()));
    jsonMap.put("jvm", jvmName);
    jsonMap.put("testMillis", TimeUnit.MILLISECONDS.convert(now - started, TimeUnit.NANOSECONDS));
    SelfTest.AppStatus overallStatus = SelfTest.AppStatus.READY;
    for (SelfTestResult rslt : results) {
      overallStatus = overallStatus.pickWorst(rslt.getStatus());
      rslt.addSelfToMap(jsonMap);
    }
    jsonMap.put("overallStatus", overallStatus.toPrettyString());
    return new Gson().toJson(jsonMap);
  }

  public static Map<String, Object> formatAndParseJson(String jvmName, long started, List<? extends SelfTestResult> results) {
    // Round-trips through Jetty's JSON parser so the caller gets plain parsed values rather than
    // SelfTestResult objects.
    return Common.uncheckedCast(new JSON().fromJSON(formatAsJson(jvmName, started, results)));
  }

  private void addSelfToMap(Map<String, Object> containingMap) {
    Map<String, Object> myMap = Empty.hashMap();
    // The map is attached before it is filled; later puts reach the container through the same
    // reference.
    containingMap.put(testName, myMap);
    myMap.put("elapsedTime", elapsedTime);
    myMap.put("status", status.toPrettyString());
    // The order of puts settles key clashes. A test property named "status" or "elapsedTime"
    // replaces the built-in value, a block name replaces a property, and "details" is written last
    // so it always wins.
    myMap.putAll(testProperties);
    for (SelfTestPropertyBlock block: testPropertyBlocks) {
      block.addSelfToMap(myMap);
    }
    myMap.put("details", Funcs.map(testDetails, new Func<TestDetail, Map<String, ?>>() {
      @Override public Map<String, ?> call(TestDetail detail) {
        return detail.asMap();
      }
    }));
  }

  /**
   * Same fold as the formatters; an empty list gives READY.
   */
  public static SelfTest.AppStatus getOverallStatus(List<? extends SelfTestResult> results) {
    SelfTest.AppStatus overallStatus = SelfTest.AppStatus.READY;
    for (SelfTestResult rslt : results) {
      overallStatus = overallStatus.pickWorst(rslt.getStatus());
    }
    return overallStatus;
  }
}
