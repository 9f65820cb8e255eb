/*
 * Turns a throwable into a detail: its toString line followed by its stack trace, given as text or
 * as a one-entry map under "stacktrace".
 */
package common.selftest;

import common.Common;

import java.util.Map;

import tiny.Empty;

public class StackTraceTestDetail implements TestDetail {

  private final String details;

  public StackTraceTestDetail(Throwable t) {
    this.details = t.toString() + Common.getStackTrace(t);
  }

  @Override public String toString() {
    return details;
  }

  @Override
  public Map<String, ?> asMap() {
    return Empty.buildMap("stacktrace", details).getMap();
  }

}
