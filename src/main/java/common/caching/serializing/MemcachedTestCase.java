/*
 * Registers a memcached fixture in the constructor and hands its backend to subclasses, so their
 * tests run against live memcached.
 */
package common.caching.serializing;

import java.io.Serializable;

public abstract class MemcachedTestCase<V extends Serializable> extends SerializingCacheTestCase {
	private final MemcachedTestFixture<V> f;

	public MemcachedTestCase() {
		addFixture(f = new MemcachedTestFixture<V>());
	}

	protected SpyMemcachedBackend<V> getBackend() {
		return f.getBackend();
	}
}
