/*
 * Resolves interpolation keys into localized text for a chosen language and display context, as a
 * StringInterpolator.Context. The constructor derives a Locale from the language name.
 * getInterpolation dispatches on the key's first character: dates, language-only text,
 * field-or-default text and context-only text. Any other key is looked up in the
 * LanguageValueProvider. Dates, whether from a "#" key or a Date field, go through formatDate,
 * which uses that Locale. The only mutable input is the provider, and nothing is cached between
 * calls.
 */
package common;

import common.parse.ParseException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;

/**
 * Represents a language context for internationalization. The intended use can
 * be seen in TestCase below.
 * Keys: "#millis" formats a date, ":lang" shows the argument only for that
 * language, "?field" shows the field or else the argument, "%context" shows the
 * argument only for that context.
 */
public class LanguageContext implements StringInterpolator.Context {
  private static final Log LOG = Common.getLog();

  /**
   * Built once from the language name and used only for date formatting, so an unrecognised name
   * silently formats dates as US English.
   */
  private final Locale locale;
  /** a language name, e.g. "en", "es" */
  private final String language;
  /** allows conditional content based on context: mobile, desktop, etc. */
  private final String contextId;

  private final LanguageValueProvider valueProvider;

  /**
   * valueProvider must be non-null because "?" keys and plain keys call it directly; language and
   * contextId may be null, in which case ":" and "%" keys never match.
   */
  public LanguageContext(LanguageValueProvider valueProvider, String language, String contextId) {
    this.valueProvider = valueProvider;
    this.language = language;
    this.contextId = contextId;
    this.locale = localeForLanguageName(language);
  }

  @Override
  public CharSequence getInterpolation(String key, String argument) throws ParseException {
    // Only the first character selects a branch, tested in this order. The rest of a "#" key is
    // epoch milliseconds, and the argument is the optional date pattern.
    if (key.startsWith("#")) {
      Date d = new Date(parseLong(key.substring(1)));
      return formatDate(argument, d);
    }

    // On a match the argument is returned unchanged, so a null argument yields null rather than
    // empty text.
    if (key.startsWith(":")) return key.substring(1).equals(this.language) ? argument : "";

    if (key.startsWith("?")) {
      Object fieldValue = valueProvider.getValue(key.substring(1));
      return fieldValue != null ? fieldValue.toString() : argument;
    }

    if (key.startsWith("%")) return key.substring(1).equals(this.contextId) ? argument : "";

    // For a plain key, a missing field gives empty text. A Date is formatted with the argument as
    // its pattern. Any other value uses toString() and ignores the argument.
    Object fieldValue = valueProvider.getValue(key);
    if (fieldValue == null) return "";

    if (fieldValue instanceof Date) {
      Date d = (Date) fieldValue;
      return formatDate(argument, d);
    }

    if (argument != null) LOG.warn("Argument (" + argument + ") not meaningful for " + Tiny.longName(fieldValue));
    return fieldValue.toString();
  }

  /**
   * Turns NumberFormatException into the checked ParseException, so a key such as "#abc" fails
   * like other parse errors.
   */
  private static long parseLong(String s) throws ParseException {
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      throw new ParseException("Could not parse " + s);
    }
  }

  /**
   * A null or invalid pattern falls back to the locale's LONG date style. In French, "MMMM yyyy"
   * gives "novembre 2007" and null gives "7 novembre 2007".
   */
  private CharSequence formatDate(String argument, Date d) {
    if (argument != null) {
      try {
        return new SimpleDateFormat(argument, locale).format(d);
      } catch (IllegalArgumentException iae) {
        LOG.warn("Date format (" + argument + ") is invalid");
      }
    }

    return DateFormat.getDateInstance(DateFormat.LONG, locale).format(d);
  }

  /**
   * Accepts "xx", "xx_YY" or "xx_YY_ZZ" by fixed character offsets. "pt_BR" becomes language pt
   * and country BR. Null, "eng" or "en-US" fall back to Locale.US.
   */
  private static Locale localeForLanguageName(String lng) {
    if (lng != null) {
      if (lng.matches("\\w\\w")) return new Locale(lng);
      if (lng.matches("\\w\\w_\\w\\w")) return new Locale(lng.substring(0, 2), lng.substring(3, 5));
      if (lng.matches("\\w\\w_\\w\\w_\\w\\w")) return new Locale(lng.substring(0, 2), lng.substring(3, 5), lng.substring(6, 8));
    }

    return Locale.US;
  }

  public String getLanguage() {
    return language;
  }

  public Locale getLocale() {
    return locale;
  }

  /**
   * Each assertion covers one key prefix or the plain-key Date path, using French so that
   * formatted month names show the locale in effect.
   */
  public static class LanguageContextTest extends TestCase {
    static class FrenchContext extends LanguageContext {
      FrenchContext(LanguageValueProvider lvp) {
        super(lvp, "fr", "");
      }
    }

    public void testLanguageContext() {
      FrenchContext frenchContext = new FrenchContext(LanguageValueProvider.EMPTY_VALUE_PROVIDER);

      assertEquals("novembre 2007", frenchContext.getInterpolation("#1194436800000", "MMMM yyyy"));
      assertEquals("7 novembre 2007", frenchContext.getInterpolation("#1194436800000", null));

      assertEquals("", frenchContext.getInterpolation(":en", "hidden"));
      assertEquals("displayed", frenchContext.getInterpolation(":fr", "displayed"));

      FrenchContext contextWithX = new FrenchContext(new LanguageValueProvider() {
        public Object getValue(String fieldName) {
          return fieldName.equals("x") ? "x was found" : null;
        }
      });
      assertEquals("x was found", contextWithX.getInterpolation("?x", "x was not found"));
      assertEquals("y was not found", contextWithX.getInterpolation("?y", "y was not found"));

      FrenchContext november07Ctx = new FrenchContext(new LanguageValueProvider(){
        public Object getValue(String fieldName) {
          return new Date(1194436800000l);
        }});
      assertEquals("novembre 2007", november07Ctx.getInterpolation("x", "MMMM yyyy"));
      assertEquals("7 novembre 2007", november07Ctx.getInterpolation("x", null));

      LanguageContext mobileContext = new LanguageContext(LanguageValueProvider.EMPTY_VALUE_PROVIDER, "en", "mb");
      assertEquals("", mobileContext.getInterpolation("%dt", "Desktop"));
      assertEquals("Mobile", mobileContext.getInterpolation("%mb", "Mobile"));
    }
  }
}
