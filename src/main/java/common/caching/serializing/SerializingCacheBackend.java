/*
 * Storage contract for serializable cache values addressed by string keys, with single and bulk
 * lookup.
 */
package common.caching.serializing;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface SerializingCacheBackend<V extends Serializable> {

	void add(String key, V value);
	
	void set(String key, V value);
	
	void delete(String key);

	V get(String key);
	
	Map<String, V> getMulti(Collection<String> keys);
	
}
