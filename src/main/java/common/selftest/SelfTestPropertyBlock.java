/*
 * Groups one TestDetail under a label and a name. It prints through toString and nests into JSON
 * through addSelfToMap.
 */
package common.selftest;

import java.util.Map;

public class SelfTestPropertyBlock {

  private final String label;
  private final String name;
  private final TestDetail detail;

  public SelfTestPropertyBlock(String label, String name, TestDetail detail) {
    this.label = label;
    this.name = name;
    this.detail = detail;
  }

  @Override public String toString() {
    return String.format("%s=%s,%s", label, name, detail.toString());
  }

  public void addSelfToMap(Map<String, Object> containingMap) {
    // Only name is used as the key, so a block sharing a name with an existing entry replaces it.
    containingMap.put(name, detail.asMap());
  }

  public TestDetail getDetail() {
    return detail;
  }
}
