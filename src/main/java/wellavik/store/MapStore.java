package wellavik.store;

import java.util.Map;

import tiny.Empty;

import voldemort.versioning.Versioned;

/** A key-value store of versioned values, kept in memory (there is no key-value server). */
public class MapStore {
	private final Map<String, Versioned<Object>> values = Empty.hashMap();

	/** @return the value, or null */
	public synchronized Object getValue(String key) {
		Versioned<Object> v = values.get(key);
		return v == null ? null : v.getValue();
	}

	/** Stores the value unless the stored version is not older than the value's next version. */
	public synchronized boolean putIfNotObsolete(String key, Versioned<?> value) {
		Versioned<Object> old = values.get(key);
		long next = value.getVersion() + 1;
		if (old != null && old.getVersion() >= next) return false;
		values.put(key, new Versioned<Object>(value.getValue(), next));
		return true;
	}

	public synchronized void put(String key, Object value) {
		Versioned<Object> old = values.get(key);
		values.put(key, new Versioned<Object>(value, old == null ? 1 : old.getVersion() + 1));
	}
}
