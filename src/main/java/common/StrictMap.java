package common;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map that refuses silent mistakes: get and remove of an absent key fail, put never overwrites
 * (use replace), replace needs an existing key.
 */
public interface StrictMap<K, V> {
	V get(K key);

	V put(K key, V value);

	V replace(K key, V value);

	V remove(K key);

	boolean containsKey(K key);

	boolean containsValue(V value);

	boolean isEmpty();

	int size();

	void clear();

	void putAll(Map<? extends K, ? extends V> values);

	Set<K> keySet();

	Collection<V> values();

	Set<Map.Entry<K, V>> entrySet();
}
