package common.caching.serializing;

import common.Common;
import common.caching.AbstractCache;

import org.joda.time.Duration;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;

import tiny.Clock;
import tiny.Empty;

/**
 * A cache of K to V, stored in a SerializingCacheBackend. The K must implement
 * SerializingCacheKey, which provides a String serialization function.
 * V must implement java.io.Serializable.
 */
public abstract class SerializingCache<K extends SerializingCacheKey, V extends Serializable> extends AbstractCache<K, V> {

	private static final Log LOG = Common.getLog();
	
	private static final Duration WARN_ELAPSED_EXCEEDING = Duration.standardSeconds(1);
	
	private final String name;
	
	private final SerializingCacheBackend<V> backend;
	
	/**
	 * Volatile so a factory set on one thread is seen by constructors on others. When it is null,
	 * each cache gets its own JavaHeapBackend.
	 */
	private volatile static SerializingCacheBackendFactory factory = null;
	
	public SerializingCache(String name) {
		this(name, false, null);
	}

	public SerializingCache(String name, boolean shareAcrossCodeVersion, Integer expirationTimeSeconds) {
		// The backend is fixed at construction, so changing the factory later leaves existing
		// caches on their old backend.
		this(name, factory != null ? factory.createBackend(shareAcrossCodeVersion, expirationTimeSeconds) : JavaHeapBackend.newInstance(expirationTimeSeconds));
	}
	
	public SerializingCache(String name, SerializingCacheBackend<V> backend) {
		LOG.info("Initializing SerializingCache " + name + " with backend " + backend.getClass());
		this.name = name;
		this.backend = backend;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected Object getValue(K key) {
		long t = System.nanoTime();
		try {
			V v = backend.get(key.getSerializedCacheKey());
			// A null from the backend, including a timeout or error in SpyMemcachedBackend, is
			// reported as NOT_PRESENT. Null can therefore never be a cached value.
			return (v != null ? v : NOT_PRESENT);
		
		} finally {
			if (Clock.exceedsDuration(WARN_ELAPSED_EXCEEDING, t)) {
				LOG.warn("[" + name + "] Fetched object " + key +
						" from backend in " + Common.elapsedMsPretty(t));
			}
		}
	}
	
	public interface MultiValueLoader<K extends SerializingCacheKey, V extends Serializable> {
		Map<K, V> loadMany(Collection<K> keys );
	}
	
	/**
	 * Keys with the same serialized string collapse into one entry, and the last one iterated
	 * wins. Values are matched back through the serialized string, never through K's equals.
	 */
	public Map<K, V> findMany(Collection<K> keys, MultiValueLoader<K, V> mvl) {
		Map<String, K> serializedKeyMap = Empty.hashMap();
		for (K k : keys) {
			serializedKeyMap.put(k.getSerializedCacheKey(), k);
		}
		
		long t = System.nanoTime();
		Map<String, V> values = backend.getMulti(serializedKeyMap.keySet());
		
		if (Clock.exceedsDuration(WARN_ELAPSED_EXCEEDING, t)) {
			LOG.warn("[" + name + "] Fetched " + values.size() +
					" objects from backend in " + Common.elapsedMsPretty(t));
		}
		
		// make map of given key -> value by looking up the serialized key in serializedKeyMap
		Map<K, V> valMap = Empty.hashMap();
		for (Map.Entry<String, V> me : values.entrySet()) {
			valMap.put(serializedKeyMap.get(me.getKey()), me.getValue());
		}
		
		int missing = keys.size() - valMap.size();
		if (missing > 0) {
			// this may mean a lot of cache primes that can take a while
			t = System.nanoTime();
			if (mvl == null) {
				// load each missing value one by one
				for (Map.Entry<String, K> me : serializedKeyMap.entrySet()) {
					String s = me.getKey();
					// This checks by serialized string because the backend result is keyed by the
					// serialized key.
					if (!values.containsKey(s)) {
						valMap.put(me.getValue(), this.find(me.getValue()));	// note: find() loads and caches the value
					}
				}
			} else {
				// load all missing values at once
				
				// step 1. get all keys that are missing from the backend
				Map<String, K> missingKeys = Empty.hashMap(serializedKeyMap);
				// Removing through the keySet view removes those entries from the copy;
				// serializedKeyMap stays whole for the lookups above.
				missingKeys.keySet().removeAll(values.keySet());
				
				// step 2. load the missing values at once
				Map<K, V> loadedValues = mvl.loadMany(missingKeys.values());
				valMap.putAll(loadedValues);
				for (Map.Entry<K, V> me : loadedValues.entrySet()) {
					// This uses addValue, not setValue: null loaded values are skipped, and with
					// SpyMemcachedBackend a value already stored by another writer is kept.
					this.addValue(me.getKey(), me.getValue());
				}
				
			}
			
			if (Clock.exceedsDuration(WARN_ELAPSED_EXCEEDING, t)) {
				LOG.warn("[" + name + "] Constructed " + missing +
						" objects in " + Common.elapsedMsPretty(t) +
						(mvl == null ? " (one-by-one)" : ""));
			}
		}
		
		return valMap;
	}
	
	@Override
	protected void addValue(K key, V value) {
		// Null is dropped silently here, whereas setValue throws on null.
		if (value == null) {
			return;
		}
		long t = System.nanoTime();
		try {
			backend.add(key.getSerializedCacheKey(), value);

			
		} catch (IllegalArgumentException e) {
			// this can happen if trying to cache a too large object,
			// so just log the error but don't allow this to be fatal.
			LOG.warn("[" + name + "] Tried to add too large object with key: " + key, e);
			
		} finally {
			if (Clock.exceedsDuration(WARN_ELAPSED_EXCEEDING, t)) {
				LOG.warn("[" + name + "] Added object " + key +
						" to backend in " + Common.elapsedMsPretty(t));
			}
		}
	}

	@Override
	public void setValue(K key, V value) {
		if (value == null) {
			throw new RuntimeException("Cannot set a value to null in a SerializingCache");
		}

		long t = System.nanoTime();
		try {
			backend.set(key.getSerializedCacheKey(), value);
		} finally {
			if (Clock.exceedsDuration(WARN_ELAPSED_EXCEEDING, t)) {
				LOG.warn("[" + name + "] Set object " + key +
						" in backend in " + Common.elapsedMsPretty(t));
			}
		}
	}
	
	@Override
	public void dropKey(K key) {
		backend.delete(key.getSerializedCacheKey());
	}
	
	public static interface SerializingCacheBackendFactory {
		<T extends Serializable> SerializingCacheBackend<T> createBackend(boolean shareAcrossCodeVersion, Integer expirationTimeSeconds);
	}
	
	public static void setSerializingCacheBackendFactory(SerializingCacheBackendFactory backendFactory) {
		factory = backendFactory;
	}

}
