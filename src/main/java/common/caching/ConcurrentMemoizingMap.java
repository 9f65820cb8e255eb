/*
 * A memoizing map with no size limit, built on AbstractCache, whose 32 plain lock objects guard a
 * single shared ConcurrentMap. get loads through find while holding the key's stripe lock, so each
 * absent key is loaded once, and callers on that stripe wait. Null values are stored as the
 * NULL_VALUE sentinel, so a null from cm.get always means the key is absent.
 */
package common.caching;

import common.Common;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import tiny.CollUtils;
import tiny.Empty;
import tiny.Predicate;
import tiny.Strings;

/**allows null values*/
public abstract class ConcurrentMemoizingMap<K, V> {

	private class AbstractCache0 extends AbstractCache<K, V> {
		private final ConcurrentMap<K, Object> cm = Empty.concurrentMap();
		private final Object NULL_VALUE = new Object();
		@Override protected Object getValue(K key) {
			Object v = cm.get(key);
			// Absent keys map to NOT_PRESENT, and stored sentinels map back to null, which is the
			// contract CacheBase.find relies on.
			if(v==null) return NOT_PRESENT;
			if(v==NULL_VALUE) return null;
			return v;
		}
		@Override protected V loadValueForKey(K key) {
			return ConcurrentMemoizingMap.this.loadValueForKey(key);
		}
		@Override protected void addValue(K key, V value) {
			// There is no eviction here, so adding a value is just storing it.
			setValue(key, value);
		}
		@Override protected void setValue(K key, V value) {
			cm.put(key, value==null?NULL_VALUE:value);
		}
		@Override protected void dropKey(K key) {
			cm.remove(key);
		}
		@Override public String toString() {
			return cm.toString();
		}
		public Set<K> keySet() {
			return cm.keySet();
		}
		@SuppressWarnings("unchecked")
		public Collection<V> values() {
			// Entries holding NULL_VALUE are filtered out, so a key cached with a null value shows
			// up in keySet but contributes nothing to values.
			return (Collection<V>) Common.uncheckedCast(CollUtils.filteredCopy(cm.values(), new Predicate<Object>() {
				public boolean accept(Object o) {
					if(o!=NULL_VALUE) return true; else return false;
				}
			}));
		}
	};

	private final AbstractCache0 map=new AbstractCache0();
	
	protected abstract V loadValueForKey(K key);
	
	public final V get(K key) {
		return map.find(key);
	}

	public boolean valueExists(K key) {
		// This reads the map directly without taking the stripe lock; a key stored with a null
		// value still counts as existing.
		Object v = map.getValue(key);
		if(v!=CacheBase.NOT_PRESENT) return true; else return false;
	}

	public void remove(K key) {
		map.invalidateKey(key);
	}

	public Collection<V> values() {
		return map.values();
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	public void set(K key, V value) {
		// This stores the value directly without the stripe lock, replacing any value already
		// cached for the key.
		map.setValue(key, value);
	}

	@Override
	public String toString() {
		return Strings.shorten(map.toString(), 1000);
	}

}
