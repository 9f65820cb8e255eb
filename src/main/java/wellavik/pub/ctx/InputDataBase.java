/*
 * Map-backed InputData holding one list of strings per key and its own TypedMap of arguments.
 */
package wellavik.pub.ctx;

import common.TypedMap;

import tiny.CollUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import tiny.Empty;
import tiny.Utils;

/**
 * Basic Implementation of InputData, mainly for sharing between different classes;
 *
 */
public class InputDataBase implements InputData {

  private final Map<String,List<String>> values = Empty.hashMap();
  private final TypedMap arguments = new TypedMap();

  protected void setInput(String key, String value) {
    assert value != null;
    // Replaces any earlier values for the key with a fixed-size one-element list.
    values.put(key, Arrays.asList(value));
  }
  
  public String getString(String key) {
    List<String> found = getStrings(key);
    // An absent key gives null, while a stored null element comes back as the empty string.
    if (found.isEmpty()) return null;
    return Utils.coalesce(CollUtils.first(found), ""); // Protect against null values.
  }

  public List<String> getStrings(String key) {
    List<String> result = values.get(key);
    if (result != null) return result;
    // Never returns null, so callers can test isEmpty directly.
    return Collections.emptyList();
  }

  public String toString() {
    return "inputData=" + values + " arguments=" + arguments;
  }

  @Override
  public TypedMap getArguments() {
    return arguments;
  }

  @Override
  public void setArguments(TypedMap args) {
    // Copies into the existing map instead of replacing it, so maps already returned by
    // getArguments see the new contents.
    arguments.clear();
    arguments.putAll(args);
  }
}
