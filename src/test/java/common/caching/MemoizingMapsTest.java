/*
 * Tests the memoizing maps and ThunkCache by recording every load in the shared list loads. At the
 * end of each test that list is compared with the expected loads, so a repeated name there means a
 * value was computed again. JUnit makes a new instance for each test, so the list starts empty
 * every time.
 */
package common.caching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import tiny.Empty;

/** Memoizing maps and the thunk cache. */
public class MemoizingMapsTest {
	private final List<String> loads = Empty.list();

	@Test
	public void concurrentMemoizingMapLoadsOnceAndRemembersNull() {
		ConcurrentMemoizingMap<String, String> m = new ConcurrentMemoizingMap<String, String>() {
			@Override
			protected String loadValueForKey(String key) {
				loads.add(key);
				return key.equals("none") ? null : key.toUpperCase();
			}
		};
		assertEquals("A", m.get("a"));
		assertEquals("A", m.get("a"));
		// A null result is stored like any other value, so the second get of 'none' triggers no
		// load and valueExists is true.
		assertNull(m.get("none"));
		assertNull(m.get("none"));
		assertTrue(m.valueExists("none"));
		// values lists only 'A', so the remembered null for 'none' is not among them.
		assertEquals("[A]", m.values().toString());
		m.remove("a");
		assertFalse(m.valueExists("a"));
		// After remove, the key loads again, which is the third entry in loads. set puts 'b' in
		// without any load.
		assertEquals("A", m.get("a"));
		m.set("b", "set");
		assertEquals("set", m.get("b"));
		assertEquals("[a, none, a]", loads.toString());
	}

	@Test
	public void laxMemoizingMapRemembersNull() {
		LaxConcurrentMemoizingMap<String, String> m = new LaxConcurrentMemoizingMap<String, String>() {
			@Override
			protected String loadValueForKey(String key) {
				loads.add(key);
				return key.equals("none") ? null : key + key;
			}
		};
		assertEquals("aa", m.get("a"));
		assertNull(m.get("none"));
		assertEquals("aa", m.get("a"));
		assertNull(m.get("none"));
		// Four gets cause only two loads, because the lax map also keeps null.
		assertEquals("[a, none]", loads.toString());
	}

	private class Square extends CachedThunk<Integer> {
		private final int n;

		Square(int n) {
			// Two thunks made with the same n are treated as one entry by the cache, as the second
			// Square(3) below shows.
			super(n);
			this.n = n;
		}

		@Override
		public Integer make() {
			loads.add("square " + n);
			return n * n;
		}
	}

	@Test
	public void thunkCacheMakesEqualThunksOnce() {
		ThunkCache cache = new ThunkCache();
		assertEquals(Integer.valueOf(9), cache.force(new Square(3)));
		// This thunk equals the first one, so the value is served from the cache with no new load.
		assertEquals(Integer.valueOf(9), cache.forceIfCachedThunk(new Square(3)));
		assertEquals(Integer.valueOf(16), ThunkCache.forceIfCachedThunk(cache, new Square(4)));
		assertEquals("plain", ThunkCache.forceIfCachedThunk(null, "plain"));
		// With a null cache, the value is made afresh, which gives the second 'square 4' in loads;
		// a plain object comes back unchanged.
		assertEquals(Integer.valueOf(16), ThunkCache.forceIfCachedThunk(null, new Square(4)));
		assertEquals("[square 3, square 4, square 4]", loads.toString());
	}
}
