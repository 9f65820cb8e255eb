package common;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * StrictMap implementation based on a HashMap.
 * <ul>
 * <li>Must use replace() to replace an existing value</li>
 * <li>No remove() that returns null; returns value if it exists and throws NPE if the value doesn't exist</li>
 * </ul>
 *
 */
public class StrictHashMap<K,V> implements StrictMap<K,V> {

  private Map<K, V> m;

  /**
   * The given map is wrapped, not copied, so changes made through either reference are seen by
   * both.
   */
  public StrictHashMap(Map<K, V> map) {
    m = map;
  }

  public V get(K k) {
    V ans = m.get(k);
    // A key stored with a null value returns null; only an absent key throws.
    if (ans == null && !m.containsKey(k)) throw new NullPointerException("Key " + k + " does not exist in StrictMap");
    return ans;
  }

  public int size() {
    return m.size();
  }

  public boolean isEmpty() {
    return m.isEmpty();
  }

  public boolean containsKey(K key) {
    return m.containsKey(key);
  }

  public boolean containsValue(V value) {
    return m.containsValue(value);
  }

  public V put(K key, V value) {
    // The check uses get, so a key mapped to null can be overwritten by put, while replace refuses
    // it.
    if (m.get(key) != null) throw new AssertionError("Old value exists for " + key + ", use replace instead");
    return m.put(key, value);
  }

  public V remove(K key) {
    V old = m.remove(key);
    if (old == null) throw new NullPointerException("Key " + key + " does not exist in StrictMap");
    return old;
  }

  public V replace(K key, V value) {
    if (m.get(key) == null) throw new NullPointerException("Key " + key + " does not exist in StrictMap");
    return m.put(key, value);
  }

  /**
   * putAll overwrites existing keys without the checks put and replace apply.
   */
  public void putAll(Map<? extends K, ? extends V> values) {
    m.putAll(values);
  }

  public void clear() {
    m.clear();
  }

  public Set<K> keySet() {
    return m.keySet();
  }

  public Collection<V> values() {
    return m.values();
  }

  public Set<Map.Entry<K, V>> entrySet() {
    return m.entrySet();
  }

  @Override
  public String toString() {
    return "StrictMap " + m.toString();
  }
}
