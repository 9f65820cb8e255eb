/*
 * A striped LRU cache in which each stripe's LinkedHashMap, from Empty.lruHashMap, is both the
 * lock and the storage. The size is split evenly across a power-of-two number of maps, up to 16.
 */
package common.caching;

import java.util.LinkedHashMap;
import java.util.List;

import tiny.Empty;

public abstract class ConcurrentLruCache<K, V> extends CacheBase<LinkedHashMap<K, V>, K, V> {

	private final static int MAX_CONCURRENCY_LEVEL = 16;

	private final static int STANDARD_CACHE_SIZE = 1000;

	protected ConcurrentLruCache(String name) { this(name, STANDARD_CACHE_SIZE); }

	protected ConcurrentLruCache(String name, final int size) {
		super(
			new LockMaker<LinkedHashMap<K, V>>(){

				// Worked examples: size 1000 gives 1000/32 = 31, capped to 16; size 100 gives 3,
				// rounded up to 4; size 3 gives 0, raised to 1.
				private final int concurrencyLevel = roundUpToPowerOf2(Math.min(MAX_CONCURRENCY_LEVEL, Math.max(1, size / 32)));

				@Override
				public List<LinkedHashMap<K, V>> makeLocks() {
					// Integer division drops the remainder, so the total capacity can fall below
					// size, for example 1000 / 16 = 62 per map, or 992 in all.
					int maxElementsPerMap = size / concurrencyLevel;
					final List<LinkedHashMap<K, V>> l = Empty.list(concurrencyLevel);
					for (int i = 0; i < concurrencyLevel; i++)
						l.add(Empty.lruHashMap(maxElementsPerMap));
					return l;
				}

				private int roundUpToPowerOf2(int n) {
					if (n < 1) throw new IllegalArgumentException();
					boolean exactlyPowerOfTwo = Integer.bitCount(n) == 1;
					// Rounding up keeps the count a power of two, which CacheBase's mask-based
					// stripe lookup needs.
					return exactlyPowerOfTwo ? n : Integer.highestOneBit(n) << 1;
				}
			}
		);
		assert size > 0 : "Size must be greater than 0. Static initialization order problem?";
	}

	@Override
	protected Object getValue(LinkedHashMap<K, V> lock, K key) {
		V v=lock.get(key);
		// containsKey separates a key stored with a null value from an absent key, so a cached
		// null is returned instead of triggering a reload.
		if(v==null && !lock.containsKey(key))
			return NOT_PRESENT;
		return v;
	}

	@Override
	protected void addValue(LinkedHashMap<K, V> lock, K key, V value) {
		lock.put(key, value);
	}

	@Override
	protected void setValue(LinkedHashMap<K, V> lock, K key, V value) {
		lock.put(key, value);
	}

	@Override
	protected void dropKey(LinkedHashMap<K, V> lock, K key) {
		lock.remove(key);
	}

}
