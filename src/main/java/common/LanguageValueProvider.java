/*
 * Supplies field values by name. EMPTY_VALUE_PROVIDER returns null for every name.
 */
package common;

public interface LanguageValueProvider {
  public Object getValue(String fieldName);

  public static final LanguageValueProvider EMPTY_VALUE_PROVIDER = new LanguageValueProvider() {
    public Object getValue(String fieldName) {
      return null;
    }};
}
