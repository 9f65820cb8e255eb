/*
 * Every Map call is forwarded to one wrapped map, held for the decorator's lifetime, so a subclass
 * changes behaviour by overriding only the methods it needs. The views from keySet, values and
 * entrySet belong to the wrapped map, so changes made through them skip any overridden put or
 * remove.
 */
package tiny;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/** A Map that delegates to a wrapped map; subclasses override what they change. */
public class MapDecorator<K, V> implements Map<K, V>, Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<K, V> map;

	public MapDecorator(Map<K, V> map) {
		this.map = map;
	}

	@SuppressWarnings("rawtypes")
	public MapDecorator(Class<? extends Map> mapClass) {
		try {
			// The map class must have a no-arg constructor. Any reflection failure is rethrown as
			// IllegalArgumentException, with the cause attached.
			this.map = Utils.uncheckedCast(mapClass.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot instantiate " + mapClass, e);
		}
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public V put(K key, V value) {
		return map.put(key, value);
	}

	@Override
	public V remove(Object key) {
		return map.remove(key);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		map.putAll(m);
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Set<K> keySet() {
		return map.keySet();
	}

	@Override
	public Collection<V> values() {
		return map.values();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return map.entrySet();
	}

	@Override
	public boolean equals(Object o) {
		// The decorator equals any map whose entries match the wrapped map's, and hashCode agrees
		// with that.
		return o == this || map.equals(o);
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
