/*
 * Provides one shared dictionary built from the union of two word-list resources and answering
 * exact-match lookups through TermDictionary. The nested test checks sample words are accepted or
 * rejected. main is a separate tool that counts lowercase letter runs in a text file and writes
 * the frequent ones, sorted, to a file.
 */
package common.language;

import common.Common;
import common.Immutable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import tiny.CollUtils;
import tiny.Strings;

/**
 * Can be used to check if something is an english term
 */
@Immutable
public class EnglishDictionary extends TermDictionary {
  /**
   * Created eagerly at class load, so both resources are read once, before getDictionary is first
   * used.
   */
  private static final EnglishDictionary DICTIONARY = new EnglishDictionary();

  private EnglishDictionary() {
    // The union keeps one copy of a word found in both lists.
    super(
        CollUtils.union(
            Common.readResource(TermDictionary.class, "englishTerms.txt.bz2"),
            Common.readResource(EnglishDictionary.class, "12dicts-5", "2of12.txt.bz2")
        )
    );
  }

  public static EnglishDictionary getDictionary() {
    return DICTIONARY;
  }

  /**
   * Each check goes through containsTerm, so matches are exact and case-sensitive.
   */
  public static class EnglishDictionaryTest extends TestCase {
    public void testBasic() {
      accept("good");
      accept("endangered");
      accept("resistance");
      accept("happy");
      accept("abou");
      accept("about");
      accept("absoulutely");
      accept("blemishes");
      accept("posh");

      reject("adlfja;falk");
      reject("aaaazcxmnm");
    }

    private void accept(String t) {
      assertTrue(DICTIONARY.containsTerm(t));
    }

    private void reject(String t) {
      assertFalse(DICTIONARY.containsTerm(t));
    }
  }

  public static void main(String[] args) throws Exception {
    File outputFile = new File("frenchTerms.txt");
    File inputFile = new File("testDir/fr");
    int minFreq = 100;

    BufferedReader br = new BufferedReader(new FileReader(inputFile));

    Map<String, Integer> terms = new HashMap<>(100000);
    String line;
    while((line = br.readLine()) != null) {
      // Lowercasing happens before the split, and any character outside a to z separates terms, so
      // "Été" yields only "t".
      for (String s : Strings.splitNoEmpty(line.toLowerCase(), "[^a-z]")) {
        CollUtils.addOne(terms, s);
      }
    }

    PrintWriter pw = new PrintWriter(outputFile);
    // Terms are visited in sorted order, so the output file is alphabetical.
    for (String t : CollUtils.sortedCopy(terms.keySet())) {
      // The test is strictly greater than 100, so a term seen exactly 100 times is not written.
      if (terms.get(t) > 100) {
        pw.println(t);
      }
    }
    pw.close();
    System.out.println("Complete!");
  }
}
