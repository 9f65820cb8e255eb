/*
 * Runs the shared cache test suite against a memcached backend, manually only.
 */
package common.caching.serializing;

import common.test.SpecialTest;

public class MemcachedTest extends MemcachedTestCase<SerializingCacheTestCase.TestEntry> implements SpecialTest.OnlyManual {
	public void testMemcached() {
		with(getBackend());
	}
}
