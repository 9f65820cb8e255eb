/*
 * Keeps serialized cache values in an access-ordered map on the Java heap, and evicts least
 * recently used entries once the total stored bytes exceed a high mark. Every read and write of
 * the map runs on one shared single-thread executor, so the map and its byte counter need no
 * locking. Reads block on a Future, while add, set and delete are queued and return at once.
 * Values become byte entries through the transcoder in the caller's thread. Expiry is checked on
 * read, and a stale key gets a queued delete.
 */
package common.caching.serializing;

import common.Common;
import common.LogOnFailureRunnable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;

import tiny.Concurrent;
import tiny.Empty;
import tiny.Format;
import tiny.Rethrow;
import tiny.test.Leaks;

public class JavaHeapBackend<V extends Serializable> implements SerializingCacheBackend<V> {
	private static final Log LOG = Common.getLog();

	/**
	 * Shared by all instances. Even get reorders an access-ordered map, so running every map call
	 * on this one thread is what keeps heap and sizeInBytes consistent.
	 */
	private final static ExecutorService executor = Concurrent.newSingleThreadExecutor(JavaHeapBackend.class.getSimpleName());
	private static final long HIGH_SIZE_IN_BYTES = 2097152L;
	/**
	 * Per-element cap, checked in toEntry before anything is queued: 1 MiB, against the 2 MiB
	 * default high mark.
	 */
	private static final long MAX_ELEMENT_SIZE_IN_BYTES = 1048576L;
	private final JavaHeapTranscoder transcoder = new JavaHeapTranscoder();
	private final long highSizeInBytes;
	private final Integer expirationTimeMs;

	private JavaHeapBackend(long highSizeInBytes, Integer expirationTimeMs) {
		this.highSizeInBytes = highSizeInBytes;
		this.expirationTimeMs = expirationTimeMs;
	}

	/**
	 * Sum of size() over the map's entries, maintained by put, remove and removeEldestEntry; it is
	 * only changed on the executor thread.
	 */
	private long sizeInBytes = 0;

	@SuppressWarnings("serial")
	private final Map<String, JavaHeapEntry> heap = new LinkedHashMap<String, JavaHeapEntry>(16 /*default*/, 0.75f /*default*/, true) {

		@Override
		public JavaHeapEntry put(String key, JavaHeapEntry value) {
			// An entry bigger than the whole budget is refused before the counter changes, since
			// evicting every other entry still could not make room for it.
			if (value.size() > highSizeInBytes)
				throw new RuntimeException("Size ("+value.size()+") of object for key "+key+" exceeds high size of "+highSizeInBytes);
			// Counted before super.put because, for a new key, super.put calls removeEldestEntry,
			// which must see the new total. For an existing key the old entry comes back and
			// handleRemoved subtracts it, so replacing 8 bytes with 8 bytes leaves the total
			// unchanged.
			sizeInBytes += value.size();
			return handleRemoved(super.put(key, value));
		}

		@Override
		public JavaHeapEntry remove(Object key) {
			return handleRemoved(super.remove(key));
		}

		private JavaHeapEntry handleRemoved(JavaHeapEntry removed) {
			if (removed != null)
				sizeInBytes -= removed.size();
			return removed;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, JavaHeapEntry> eldest) {
			// One entry at most is evicted per insertion. In testLRU, with a 20-byte mark and
			// 8-byte entries, keys 1 and 2 make 16. Reading 1 makes 2 the eldest, and adding 3
			// makes 24 > 20, so 2 goes and 16 remains.
			if (sizeInBytes > highSizeInBytes) {
				int n = eldest.getValue().size();
				LOG.debug("Removing eldest entry ["+size()+" elements / "+Format.toSiBytes(sizeInBytes)+"]: "+eldest.getKey()+" ("+Format.toSiBytes(n)+")");
				// Eviction here bypasses the overridden remove, so the counter is lowered by hand.
				sizeInBytes -= n;
				return true;
			} else {
				return false;
			}
		}
	};

	@Override
	public V get(final String key) {
		// Blocks until the executor has run every task queued before this one, so an earlier add
		// or set from this thread is visible.
		return fromEntry(key, waitFor(key, executor.submit(new Callable<JavaHeapEntry>() {
			@Override
			public JavaHeapEntry call() {
				return getSync(key);
			}
		})));
	}

	@Override
	public Map<String, V> getMulti(final Collection<String> keys) {
		// All keys are looked up in one task, so the batch sees a single state of the map;
		// decoding and expiry checks happen afterwards in the caller's thread.
		Map<String, JavaHeapEntry> entries = waitFor(keys, executor.submit(new Callable<Map<String, JavaHeapEntry>>() {
			@Override
			public Map<String, JavaHeapEntry> call() {
				Map<String, JavaHeapEntry> m = Empty.hashMap();
				for (String key : keys) {
					JavaHeapEntry v = getSync(key);
					if (v != null)
						m.put(key, v);
				}
				LOG.debug("Found "+m.size()+" / "+keys.size()+" keys: "+m.keySet());
				return m;
			}
		}));
		Map<String, V> values = Empty.hashMap();
		for (Map.Entry<String, JavaHeapEntry> me : entries.entrySet())
			values.put(me.getKey(), fromEntry(me.getKey(), me.getValue()));
		return values;
	}

	/**
	 * Unwraps the task's failure so callers see the original exception, and restores the interrupt
	 * flag before rethrowing when the wait is interrupted.
	 */
	private <X> X waitFor(Object key, Future<X> f) {
		try {
			return f.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw Rethrow.rethrowWithComment(e, "Interrupted while fetching key "+key);
		} catch (ExecutionException e) {
			throw Rethrow.rethrowWithComment(e.getCause(), "Exception while fetching key "+key);
		}
	}

	private V fromEntry(String key, JavaHeapEntry entry) {
		if (entry == null)
			return null;
		// An expired entry reads as a miss and its removal is queued; the caller does not wait for
		// the removal.
		if (entry.expiresTime() < System.currentTimeMillis())
		{
			delete(key);
			return null;
		}
		V v = (V)transcoder.fromEntry(entry);
		return v;
	}

	private JavaHeapEntry getSync(String key) {
		JavaHeapEntry entry = heap.get(key);
		if (entry == null) {
			LOG.debug("Cache miss for "+key);
			return null;
		} else {
			LOG.debug("Fetching key "+key+", size: "+entry.size());
			return entry;
		}
	}

	@Override
	public void add(String key, V value) {
		// Serializing and the size check happen in the caller's thread, so an oversize value
		// throws here and nothing is queued.
		final JavaHeapEntry entry = toEntry(value);
		executor.submit(new LogOnFailureRunnable(new Runnable() {
			@Override
			public void run() {
				// add never replaces an entry. The check and the put run in one task, so no other
				// map call can come between them.
				if (!heap.containsKey(key)) {
					LOG.debug("Adding key "+key+", size: "+entry.size());
					heap.put(key, entry);
				} else {
					LOG.debug("Not overwriting key "+key);
				}
			}
		}));
	}

	@Override
	public void set(String key, V value) {
		final JavaHeapEntry entry = toEntry(value);
		executor.submit(new LogOnFailureRunnable(new Runnable() {
			@Override
			public void run() {
				LOG.debug("Setting key "+key+", size: "+entry.size());
				heap.put(key, entry);
			}
		}));
	}

	private JavaHeapEntry toEntry(V value) {
		// With no expiration the entry never expires. Otherwise the expiry is fixed when the value
		// is handed in, not when the queued write runs.
		long expiresTime = expirationTimeMs == null ? Long.MAX_VALUE : System.currentTimeMillis() + expirationTimeMs;
		JavaHeapEntry entry = transcoder.toEntry(expiresTime, value);
		if (entry.size() > MAX_ELEMENT_SIZE_IN_BYTES)
			throw new IllegalArgumentException("Element "+value+" of size "+Format.toSiBytes(entry.size())+" exceeds the max allowed");
		return entry;
	}

	@Override
	public void delete(final String key) {
		executor.execute(new LogOnFailureRunnable(new Runnable() {
			@Override
			public void run() {
				LOG.debug("Removing key "+key);
				heap.remove(key);
			}
		}));
	}

	@SuppressWarnings("unchecked")
	public static <V extends Serializable> SerializingCacheBackend<V> newInstance(Integer expirationTimeSeconds) {
		// Seconds become milliseconds, null means no expiry, and the default 2 MiB high mark
		// applies.
		return new JavaHeapBackend(HIGH_SIZE_IN_BYTES, expirationTimeSeconds == null ? null : expirationTimeSeconds * 1000);
	}

	public interface JavaHeapEntry extends Serializable {
		/**
		 * The length counted against the high mark and the per-element cap.
		 */
		int size();
		long expiresTime();
	}

	@Leaks(threads=Leaks.LeakingThreadType.FUBAR)
	public static class JavaHeapTest extends SerializingCacheTestCase {
		public void testJavaHeap() {
			with(JavaHeapBackend.newInstance(null));
		}

		public void testLRU() throws Exception {
			JavaHeapBackend<String> backend = new JavaHeapBackend<String>(20, null);
			final String b = "a";
			assertEquals(8, Common.serialize(b).length);
			backend.add("1", b);
			backend.set("1", b);
			sync(executor);
			assertEquals(8, backend.sizeInBytes);
			backend.add("2", b);
			sync(executor);
			assertEquals(16, backend.sizeInBytes);
			assertNotNull(backend.get("1"));
			backend.add("3", b);
			sync(executor);
			assertNull(backend.get("2"));
			assertNotNull(backend.get("1"));
			assertNotNull(backend.get("3"));
			assertEquals(16, backend.sizeInBytes);
			Map<String, String> m = backend.getMulti(Arrays.asList("1", "3", "2"));
			assertEquals("Keys: "+m.keySet(), 2, m.size());
			backend.delete("3");
			sync(executor);
			assertNull(backend.get("3"));
			assertEquals(8, backend.sizeInBytes);
		}

		public void testCompression() throws Exception {
			JavaHeapBackend<char[]> backend = new JavaHeapBackend<char[]>(2097152L, null);
			char[] data = new char[16384*2];
			Arrays.fill(data, 'a');
			backend.add("1", data);
			sync(executor);
			assertTrue(backend.sizeInBytes < 500);
			assertTrue(Arrays.equals(data, backend.get("1")));
		}

		public void testExpires() throws Exception {
			// Entries expire 50 ms after being added. After a 60 ms sleep the read misses, and the
			// delete it queued empties the map.
			JavaHeapBackend<String> backend = new JavaHeapBackend<String>(20, 50);
			backend.add("1", "a");
			sync(executor);
			assertEquals(1, backend.heap.size());
			assertEquals("a", backend.get("1"));
			Thread.sleep(60);
			assertNull(backend.get("1"));
			sync(executor);
			assertEquals(0, backend.heap.size());
		}

		/**
		 * Submitting an empty task and waiting on it drains every task queued before it, because
		 * the executor runs tasks one at a time in order.
		 */
		private void sync(ExecutorService executor) throws Exception {
			executor.submit(new Runnable() {
				@Override
				public void run() {
				}
			}).get();
		}
	}
}
