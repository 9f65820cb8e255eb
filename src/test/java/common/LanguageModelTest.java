/*
 * Runs common.LanguageModel as a separate program with the argument 6 and checks its output: 100
 * lines, each of at least six lowercase letters and none found in the word list read from
 * /usr/share/dict/words.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.test.Programs;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import tiny.Empty;
import tiny.Strings;

/** Random pronounceable words that are not in the word list /usr/share/dict/words. */
public class LanguageModelTest {
	@Test
	public void mainPrintsNewWords() throws Throwable {
		Set<String> dict = Empty.hashSet(Common.readToList(new File("/usr/share/dict/words")));
		List<String> words = Strings.splitNoEmpty(Programs.stdout("common.LanguageModel", "6"), "\n");
		assertEquals(100, words.size());
		for (String w : words) {
			assertTrue(w, w.matches("[a-z]{6,}"));
			assertFalse(w, dict.contains(w));
		}
	}
}
