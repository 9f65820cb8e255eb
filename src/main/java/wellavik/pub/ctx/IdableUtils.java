package wellavik.pub.ctx;

import tiny.Func;
import tiny.Funcs;

import java.util.Collection;
import java.util.List;

public class IdableUtils {
  /**
   * Uses Funcs.map with a function calling getId on each element to collect their ids.
   */
  public static <K, V extends Idable<K>> List<K> getIds(Collection<V> idables) {
    return Funcs.map(idables, new Func<V, K>(){
        @Override public K call(V v) { return v.getId(); }});
  }
}
