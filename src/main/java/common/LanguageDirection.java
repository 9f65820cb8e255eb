/*
 * Decides whether a Locale's language is written right-to-left by checking its language code
 * against a fixed table. directionForLocale returns a Direction enum whose getValue() gives "ltr"
 * or "rtl". A static initializer normalizes the table once at class load, before any lookup.
 */
package common;

import java.util.Locale;

import junit.framework.TestCase;

public class LanguageDirection {
  /**
   * Direction setting for if a language is left-to-right or right-to-left.
   */
  public enum Direction {
    LEFT_TO_RIGHT("ltr"),
    RIGHT_TO_LEFT("rtl");

    private String value;

    Direction(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  private final static String[] RTL_LANGUAGES = new String[]{ "ar", "dv", "fa", "he", "ps", "ur", "yi" };
  static { // normalize codes the same way Locale.getLanguage() does
    // Passing each code through Locale makes the table use the same spelling Locale gives legacy
    // aliases such as "he"/"iw" and "yi"/"ji", so either spelling matches.
    for (int i = 0; i < RTL_LANGUAGES.length; i++) {
      RTL_LANGUAGES[i] = new Locale(RTL_LANGUAGES[i], "", "").getLanguage();
    }
  }

  /**
   * Returns the direction for the Locale, defaulting to LEFT_TO_RIGHT direction.
   *
   * @param locale
   * @return The Direction for the Locale
   */
  public static Direction directionForLocale(Locale locale){
    // Relies on Locale's normalized, lowercase language code. A null locale throws, and any code
    // absent from the table is treated as left-to-right.
    String language = locale.getLanguage();
    for (String lang : RTL_LANGUAGES) {
      if (language.equals(lang)) return Direction.RIGHT_TO_LEFT;
    }
    return Direction.LEFT_TO_RIGHT;
  }

  public static class LanguageDirectionTest extends TestCase {
    public void testLanguageDirection() throws Exception {
      assertEquals(Direction.RIGHT_TO_LEFT, LanguageDirection.directionForLocale(new Locale("ar")));
      assertEquals(Direction.LEFT_TO_RIGHT, LanguageDirection.directionForLocale(new Locale("sv")));
      assertEquals(Direction.RIGHT_TO_LEFT, LanguageDirection.directionForLocale(new Locale("he")));
      assertEquals(Direction.RIGHT_TO_LEFT, LanguageDirection.directionForLocale(new Locale("iw")));
      assertEquals(Direction.RIGHT_TO_LEFT, LanguageDirection.directionForLocale(new Locale("yi")));
      assertEquals(Direction.RIGHT_TO_LEFT, LanguageDirection.directionForLocale(new Locale("ji")));
      assertEquals(Direction.LEFT_TO_RIGHT, LanguageDirection.directionForLocale(Locale.GERMAN));
    }
  }
}
