/*
 * Wraps a non-null Locale, exposing its toString as a key and ordering instances by display name
 * followed by that key.
 */
package common.language;

import common.Common;
import common.Immutable;

import java.util.Locale;

@Immutable
public final class LocaleAdapter implements Comparable<LocaleAdapter> {
  final Locale locale;

  public LocaleAdapter(Locale locale) {
    assert locale != null;
    this.locale = locale;
  }

  public LocaleAdapter(String iso) {
    // A blank code gives a null locale, which notNull rejects with the code in the message.
    this(Common.notNull(LanguageUtils.getLocale(iso), "Locale was null for iso %s", iso));
  }

  public String getName() {
    return locale.getDisplayName() + " " + locale.toString();
  }

  public String getKey() {
    return locale.toString();
  }

  public Locale getLocale() {
    return locale;
  }

  @Override
  public int compareTo(LocaleAdapter o) {
    // getDisplayName uses the default locale, so the order can change with it.
    return getName().compareTo(o.getName());
  }
}
