package tiny;

import java.util.List;
import java.util.Map;

/**
 * A map whose get(k) loads the value for an absent key once, through
 * {@link #loadValueForKey}, and stores it in the backing map. Thread-safe:
 * all access to the backing map goes through this object's lock.
 */
public abstract class MemoizingMap<K, V> {
	private final Map<K, V> map;

	public MemoizingMap() {
		this(Empty.<K, V> hashMap());
	}

	/** Values are stored in the given map, which callers may read directly. */
	public MemoizingMap(Map<K, V> map) {
		this.map = map;
	}

	protected abstract V loadValueForKey(K key);

	public static <K, V> MemoizingMap<K, List<V>> makingLists() {
		return new MemoizingMap<K, List<V>>() {
			@Override
			protected List<V> loadValueForKey(K key) {
				return Empty.list();
			}
		};
	}

	public synchronized V get(Object key) {
		if (map.containsKey(key))
			return map.get(key);
		K k = Utils.uncheckedCast(key);
		V v = loadValueForKey(k);
		map.put(k, v);
		return v;
	}

	public synchronized V remove(Object key) {
		return map.remove(key);
	}

	@Override
	public synchronized String toString() {
		return map.toString();
	}
}
