/*
 * Reads values from a Properties object by name, falling back to a default string, and converts
 * them to int, boolean, Joda durations or a time of day.
 */
package common.parse;

import org.joda.time.Duration;
import org.joda.time.LocalTime;

import java.util.Properties;

public class TypedProperties {
  private final Properties properties;

  public TypedProperties(Properties p) {
    properties = p;
  }

  public Properties getProperties() {
    return properties;
  }

  public String getProperty(String propertyName, String defaultValue) {
    return properties.getProperty(propertyName, defaultValue);
  }

  public String getProperty(String propertyName) {
    return properties.getProperty(propertyName);
  }
  
  public Duration parseSeconds(String propertyName,String defaultValue) {
    // The value counts whole seconds, so "90" gives a 90-second duration.
    return Duration.standardSeconds(parseInt(propertyName, defaultValue));
  }
  
  public Duration parseMinutes(String propertyName,String defaultValue) {
    return Duration.standardMinutes(parseInt(propertyName, defaultValue));
  }
  
  public Duration parseDays(String propertyName,String defaultValue) {
    return Duration.standardDays(parseInt(propertyName, defaultValue));
  }

  public int parseInt(String propertyName,String defaultValue) {
    // Integer.parseInt throws NumberFormatException on non-numeric text, and also when both the
    // property and the default are null.
    return Integer.parseInt(getProperties().getProperty(propertyName,defaultValue));
  }
  
  public LocalTime parseLocalTime(String propertyName,String defaultValue) {
    // The value is the hour with minutes set to zero, so "7" gives 07:00; Joda rejects hours
    // outside 0 to 23.
    return new LocalTime(parseInt(propertyName, defaultValue),0);
  }
  
  public boolean parseBoolean(String propertyName,String defaultValue) {
    // Only "true" in any letter case gives true; any other text, or null, gives false.
    return Boolean.parseBoolean(getProperties().getProperty(propertyName,defaultValue));
  }
}
