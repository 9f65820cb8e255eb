/*
 * Dictionary backed by an immutable set of terms, matching only exact strings.
 */
package common.language;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

public class TermDictionary extends Dictionary {
  private final Set<String> dictionaryTerms;

  TermDictionary(Collection<String> terms) {
    // The copy collapses duplicates and later changes to the passed collection do not reach it.
    dictionaryTerms = ImmutableSet.copyOf(terms);
  }

  @Override
  public final boolean containsTerm(String term) {
    return dictionaryTerms.contains(term);
  }

  Set<? extends String> getTerms() {
    return dictionaryTerms;
  }
}
