/*
 * Abstract term lookup; getTermPredicate wraps containsTerm in a Predicate whose accept calls the
 * subclass's containsTerm.
 */
package common.language;

import tiny.Predicate;

public abstract class Dictionary {
  public abstract boolean containsTerm(String term);

  public final Predicate<String> getTermPredicate() {
    return new Predicate<String>() {
      @Override
      public boolean accept(String term) {
        return containsTerm(term);
      }
    };
  }
}
