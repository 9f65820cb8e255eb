/*
 * Turns ISO-style codes into Locale objects through a memoizing map, and builds a fixed set of
 * supported locales from a resource at class load.
 */
package common.language;

import com.google.common.collect.ImmutableSet;

import common.Common;
import common.VerificationFailedException;
import common.caching.LaxConcurrentMemoizingMap;

import tiny.Func;
import tiny.Funcs;

import java.util.Locale;
import java.util.Set;

import tiny.Strings;

public class LanguageUtils {
  /**
   * Declared above SUPPORTED_LANGUAGES because static fields initialize in order and
   * populateSupportedLanguages reaches this map through getLocale.
   */
  private static final LaxConcurrentMemoizingMap<String, Locale> LOCALE_CACHE =
      new LaxConcurrentMemoizingMap<String, Locale>() {
        @Override
        protected Locale loadValueForKey(String iso) {
          // Splits on underscore or hyphen, so "en-US" gives two parts and becomes new
          // Locale("en", "US").
          String[] s = iso.split("[_-]");

          if (s.length == 1) {
            return new Locale(s[0]);
          } else if (s.length == 2) {
            return new Locale(s[0], s[1]);
          } else if (s.length == 3) {
            return new Locale(s[0], s[1], s[2]);
          }

          // Reached with four or more parts, such as "a_b_c_d".
          throw new VerificationFailedException("Illegal locale code: " + iso);
        }
      };

  public static Locale getLocale(String iso) {
    // A null or empty code returns null without touching the cache.
    return Strings.hasContent(iso) ? LOCALE_CACHE.get(iso) : null;
  }

  private static final Set<Locale> SUPPORTED_LANGUAGES = populateSupportedLanguages();

  /**
   * Each resource line is passed to getLocale, so one illegal code makes class initialization
   * fail.
   */
  private static Set<Locale> populateSupportedLanguages() {
    return ImmutableSet.copyOf(
        Funcs.map(
            Common.readResource(LanguageUtils.class, "supportedLanguages.tsv"),
            new Func<String, Locale>() {
              @Override
              public Locale call(String iso) {
                return getLocale(iso);
              }
            }
        )
    );
  }

  public static Set<Locale> getLanguages() {
    return SUPPORTED_LANGUAGES;
  }

}
