/*
 * Shared tests for CacheBase implementations: a subclass supplies makeCache, and every test builds
 * its cache through newCache, whose value maker returns the key itself and counts each load in
 * valuesGenerated. testLru and testDelete compare object identity, so a value that is the same
 * instance proves a hit and a new instance proves a reload. testPerformance warms a cache,
 * reshuffles the keys and times a second pass, and derives the hit rate from how many loads that
 * pass caused.
 */
package common.caching;

import common.Common;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import junit.framework.TestCase;

import tiny.Empty;
import tiny.Format;

public abstract class CacheBaseTestCase extends TestCase {

	public void testLru() {
		CacheBase<?, Key, Object> cache = newCache(3);
		Object v1 = cache.find(key(1));
		Object v2 = cache.find(key(2));
		cache.find(key(3));
		// Key 1 was loaded by the first find, so the same instance must come back without a load.
		assertSame(v1, cache.find(key(1))); // '1' becomes most recently used
		// Keys 1, 3 and 4 should now be held, which leaves key 2 as the least recently used entry.
		cache.find(key(4)); // should expire '2'
		assertNotSame(v2, cache.find(key(2)));
	}
	
	public void testDelete() {
		CacheBase<?, Key, Object> cache = newCache(1);
		
		Object v1 = cache.find(key(1));
		assertSame(v1, cache.find(key(1)));
		cache.invalidateKey(key(1));
		assertNotSame(v1, cache.find(key(1)));
	}

	public void testPerformance() {
		testPerformance(100, 42, 50, 1);
		testPerformance(100, 42, 100, 1);
		testPerformance(100, 42, 200, 4);

		// With size 5000 the cache splits into 16 maps of 312 entries each.
		testPerformance(5000, 42, 3500, 4);
	}

	private void testPerformance(int cacheSize, int randomSeed, int workingSet, int rounds) {
		CacheBase<?, Key, Object> cache = newCache(cacheSize);
		
		Random r = new Random(randomSeed);	
		List<Key> keys = Empty.list();
		// Each id appears rounds times, since i / rounds repeats; for example workingSet 200 and
		// rounds 4 give 800 keys with ids 0 to 199, four of each.
		for (int i = 0; i < workingSet * rounds; i++) {
			keys.add(new Key(i / rounds));
		}
		
		Collections.shuffle(keys, r);
		
		for (Key k : keys) {
			cache.find(k);
		}
		
		// The count is reset after the warm-up pass, so it counts only the loads made by the timed
		// pass below.
		valuesGenerated = 0;
		Collections.shuffle(keys, r);

		long t = System.nanoTime();
		for (Key k : keys) {
			cache.find(k);
		}
		long elapsed = (System.nanoTime() - t);
		
		int loads = workingSet * rounds;
		// Every find that did not call the value maker is counted as a hit: for example, 800 finds
		// with 120 loads give 680 hits, which is 85%.
		int hits = loads - valuesGenerated;

		System.out.println("Elapsed: " + Common.nanoToMs(elapsed) + " ms, cache size: " + cacheSize + ", working set: " + workingSet+ ", hitRate: " + Format.DF_PERCENT.format(((double) hits/loads))); 
	}	
	
	
	private static Key key(int id) {
		return new Key(id);
	}
	
	private static class Key {
		private final int id, hashCode;
		private Key(int id) {
			this.id = id;
			// The stripe is picked from hashCode masked by the number of locks, so this string
			// hash, not the raw id, decides which lock and map a key lands in.
			hashCode = ("unit." + id).hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Key && ((Key) obj).id == id) {
				return true;
			}
			return false;
		}
		@Override
		public int hashCode() {
			return hashCode;
		}
		@Override
		public String toString() {
			return String.valueOf(id);
		}
	}

	protected interface ValueMaker<K,V> {
		public V getTestValueForKey(K k);
	}

	private int valuesGenerated = 0;
	private CacheBase<?, Key, Object> newCache(int size) {
		return makeCache(size, new ValueMaker<Key, Object>() {
			@Override
			public Object getTestValueForKey(Key key) {
				valuesGenerated++;
				return key;
			}
		});
	}
	
	protected abstract <K, V> CacheBase<?, K, V> makeCache(int size, final ValueMaker<K, V> valueMaker);
	
}
