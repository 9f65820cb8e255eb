package common.language;

import com.cybozu.labs.langdetect.Detector;
import com.cybozu.labs.langdetect.DetectorFactory;
import com.cybozu.labs.langdetect.LangDetectException;
import com.cybozu.labs.langdetect.Language;

import common.Common;
import common.exception.LoggedFailure;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.CharUtils;

import tiny.CollUtils;
import tiny.Empty;
import tiny.Strings;

/**
 * Detects user language for a document.
 */
public class LanguageDetectorImpl implements LanguageDetector {
  private final static LanguageDetector DETECTOR = new LanguageDetectorImpl();

  /**
   * Initializes the langdetect library with the language profiles, read as resources (also from a jar).
   */
  static {
    try {
      List<String> profiles = Empty.list();
      for (String language : Common.readResource(LanguageDetectorImpl.class, "supportedLanguages.tsv"))
        profiles.add(Common.readResourceToString(LanguageDetectorImpl.class, "langdetectProfiles/" + language));
      DetectorFactory.loadProfile(profiles);
    } catch (LangDetectException e) {
      throw new LoggedFailure(e, "Unable to initialize language detector");
    }
  }

  public static LanguageDetector getInstance() {
    return DETECTOR;
  }

  /**
   * Tuned thresholds for determining if most text is english or not
   */
  private static final double ENGLISH_ALPHANUMERIC_CHAR_THRESHOLD = .75;
  private static final double ENGLISH_TERM_THRESHOLD = .75;

  private final EnglishDictionary englishDictionary = EnglishDictionary.getDictionary();

  /**
   * Returns true if most the text is likely to be english or not.
   */
  private boolean isEnglish(String text) {
    // First use heuristics to see if most characters are ascii and if most of the terms are english
    // Ascii can be encoded as english even if the text itself isn't english but its a good starting point
    int alphaCount = 0;
    for (char ch : text.toCharArray()) {
      if (CharUtils.isAscii(ch)) {
        alphaCount++;
      }
    }

    if (alphaCount < text.length() * ENGLISH_ALPHANUMERIC_CHAR_THRESHOLD ) {
      return false;
    }

    List<String> terms = Strings.splitNoEmpty(text, "\\W");
    if (terms.isEmpty()) {
      return false;
    }

    List<String> englishTerms = CollUtils.filteredCopy(terms, englishDictionary.getTermPredicate());
    if ((double) englishTerms.size() / terms.size() >= ENGLISH_TERM_THRESHOLD) {
      return true;
    }
    return false;
  }

  @Override
  public Locale getLanguage(String text) {
    if (!Strings.hasContent(text)) return null;
    text = text.toLowerCase().trim();

    if (isEnglish(text)) {
      return Locale.ENGLISH;
    }

    // Detect language using language detection library
    try {
      Detector detector = DetectorFactory.create();
      detector.append(text.toLowerCase());
      Language bestGuess = CollUtils.firstOrNull(detector.getProbabilities());

      return bestGuess == null ? null : LanguageUtils.getLocale(bestGuess.lang);
    } catch (LangDetectException e) {
      return null;
    }
  }
}
