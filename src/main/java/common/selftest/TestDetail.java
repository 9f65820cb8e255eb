/*
 * One item of test output, given as text or as a map.
 */
package common.selftest;

import java.util.Map;

public interface TestDetail {
  String toString();

  Map<String, ?> asMap();
}
