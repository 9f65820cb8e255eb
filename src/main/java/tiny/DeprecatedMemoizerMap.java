package tiny;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map whose get(k) creates a missing value with generate(k) and stores it in the backing map.
 * Other operations go straight to the backing map.
 */
public abstract class DeprecatedMemoizerMap<K, V> extends AbstractMap<K, V>
{
	private final Map<K, V> map;

	public DeprecatedMemoizerMap()
	{
		this(Empty.<K, V> hashMap());
	}

	public DeprecatedMemoizerMap(Map<K, V> map)
	{
		this.map = map;
	}

	public abstract V generate(K key);

	@Override
	@SuppressWarnings("unchecked")
	public V get(Object key)
	{
		V v = map.get(key);
		if (v == null)
		{
			K k = (K) key;
			v = generate(k);
			map.put(k, v);
		}
		return v;
	}

	@Override
	public V put(K key, V value)
	{
		return map.put(key, value);
	}

	@Override
	public V remove(Object key)
	{
		return map.remove(key);
	}

	@Override
	public boolean containsKey(Object key)
	{
		return map.containsKey(key);
	}

	@Override
	public int size()
	{
		return map.size();
	}

	@Override
	public void clear()
	{
		map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return map.entrySet();
	}

	/** @return a map that creates empty lists */
	public static <K, V> DeprecatedMemoizerMap<K, List<V>> makingLists()
	{
		return new DeprecatedMemoizerMap<K, List<V>>()
		{
			@Override
			public List<V> generate(K key)
			{
				return Empty.list();
			}
		};
	}

	/** @return a map that creates values with the class's no-arg constructor */
	public static <K, V> DeprecatedMemoizerMap<K, V> makingClass(final Class<V> type)
	{
		return new DeprecatedMemoizerMap<K, V>()
		{
			@Override
			public V generate(K key)
			{
				try
				{
					return type.getDeclaredConstructor().newInstance();
				}
				catch (ReflectiveOperationException e)
				{
					throw new IllegalStateException("Cannot create " + type, e);
				}
			}
		};
	}
}
