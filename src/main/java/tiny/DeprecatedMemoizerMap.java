package tiny;

import java.util.List;
import java.util.Map;

/**
 * Map whose get(k) creates a missing value with generate(k) and stores it in the backing map.
 * Other operations go straight to the backing map.
 */
public abstract class DeprecatedMemoizerMap<K, V> extends MapDecorator<K, V> {
	public DeprecatedMemoizerMap() {
		this(Empty.<K, V> hashMap());
	}

	public DeprecatedMemoizerMap(Map<K, V> map) {
		super(map);
	}

	public abstract V generate(K key);

	@Override
	@SuppressWarnings("unchecked")
	public V get(Object key) {
		V v = super.get(key);
		if (v == null) {
			K k = (K) key;
			v = generate(k);
			put(k, v);
		}
		return v;
	}

	/** @return a map that creates empty lists */
	public static <K, V> DeprecatedMemoizerMap<K, List<V>> makingLists() {
		return new DeprecatedMemoizerMap<K, List<V>>() {
			@Override
			public List<V> generate(K key) {
				return Empty.list();
			}
		};
	}

	/** @return a map that creates values with the class's no-arg constructor */
	public static <K, V> DeprecatedMemoizerMap<K, V> makingClass(final Class<V> type) {
		return new DeprecatedMemoizerMap<K, V>() {
			@Override
			public V generate(K key) {
				try {
					return type.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot create " + type, e);
				}
			}
		};
	}
}
