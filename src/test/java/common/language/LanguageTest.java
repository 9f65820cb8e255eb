/*
 * Tests the language package in four parts. EnglishDictionary is run as a program over a folder of
 * text. The English term dictionary is queried. LanguageDetectorImpl is tried on two sentences.
 * LanguageUtils' locale parsing and its language list are checked. The program test works inside a
 * JUnit temporary folder.
 */
package common.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.Common;
import common.ProcessIOWrapper;
import common.test.Programs;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The word-frequency extractor; the English dictionary, language detection and the supported languages. */
public class LanguageTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void extractorWritesTheTermsMoreFrequentThan100() throws Exception {
		StringBuilder text = new StringBuilder();
		// On each line, survey and answers (in any case) occur twice, and s and the occur once.
		// The last line lifts s to 101 while the stays at exactly 100, so s is written and the is
		// not.
		for (int i = 0; i < 100; i++)
			text.append("Survey's answers, the survey ANSWERS;\n");
		dir.newFolder("testDir");
		// The input goes to testDir/fr, and the result is read from frenchTerms.txt, both under
		// the folder passed to Programs.run.
		Common.writeDataToFile(text + "survey answers s\n", new File(dir.getRoot(), "testDir/fr"));
		ProcessIOWrapper run = Programs.run(dir.getRoot(), "common.language.EnglishDictionary");
		// If the exit code is not 0, the program's stderr becomes the failure message.
		assertEquals(run.getBufferedStderrString(), 0, run.exitValue());
		// The three terms come out one per line, in alphabetical order here.
		assertEquals(Arrays.asList("answers", "s", "survey"), Common.readToList(new File(dir.getRoot(), "frenchTerms.txt")));
	}

	@Test
	public void dictionaryAndDetection() {
		Dictionary english = EnglishDictionary.getDictionary();
		// Inflected forms and the single letter s are all expected in the dictionary; the two
		// nonsense strings after them are not.
		for (String t : new String[] { "good", "endangered", "resistance", "happy", "about", "blemishes", "the", "s" })
			assertTrue(t, english.containsTerm(t));
		assertFalse(english.containsTerm("adlfja;falk"));
		assertFalse(english.containsTerm("aaaazcxmnm"));

		LanguageDetector detector = LanguageDetectorImpl.getInstance();
		assertEquals(Locale.ENGLISH, detector.getLanguage("The survey asks how happy you were with the room."));
		assertEquals(new Locale("de"), detector.getLanguage("Wir waren mit dem Zimmer und dem Frühstück sehr zufrieden."));
		// 'zh-tw' gives language zh with region TW.
		assertEquals(new Locale("zh", "TW"), LanguageUtils.getLocale("zh-tw"));
		assertTrue(LanguageUtils.getLanguages().contains(new Locale("no")));
	}
}
