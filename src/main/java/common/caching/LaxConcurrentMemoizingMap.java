/*
 * A memoizing map without locking: two threads that miss on the same key can both load it, and the
 * last put wins.
 */
package common.caching;

import common.Common;

import java.io.Serializable;
import java.util.concurrent.ConcurrentMap;

import tiny.Empty;

public abstract class LaxConcurrentMemoizingMap<K, V> implements Serializable {

	private final ConcurrentMap<K, Object> map = Empty.concurrentMap();
	private static final Object NULL_VALUE = new Serializable() {
		private Object readResolve() {
			// readResolve returns the shared instance, so a deserialized map's null sentinels
			// still compare equal to NULL_VALUE by identity.
			return NULL_VALUE;
		}
	};

	protected abstract V loadValueForKey(K key);

	public final V get(K key) {
		Object o = map.get(key);
		if (o == NULL_VALUE) {
			o = null;
		} else if (o == null) {
			o = loadValueForKey(key);
			// Null results are stored as the sentinel, so they are cached instead of being
			// reloaded on every call.
			map.put(key, o == null ? NULL_VALUE : o);
		}
		return Common.<V>uncheckedCast(o);
	}

	@Override
	public String toString() {
		return map.toString();
	}

}
