/*
 * Returns the first stored instance equal to each value, so equal values share one object.
 */
package common;

import java.util.Map;

import tiny.Empty;

public class Canonicalizer<X> {

  private Map<X, X> map = Empty.hashMap();

  public X canonicalize(X x) {
    X old = map.get(x);
    if (old == null) {
      map.put(x, x);
      return x;
    }
    return old;
  }

  public static class StringCanonicalizer extends Canonicalizer<String> {}
}
