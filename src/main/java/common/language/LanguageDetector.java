package common.language;

import java.util.Locale;

/**
 * Interface for a language detector.
 */
public interface LanguageDetector {
  /**
   * Computes and returns the language for raw text.
   * @param text text for which language will be detected.
   * @return user's most likely language
   */
  Locale getLanguage(String text);
}
