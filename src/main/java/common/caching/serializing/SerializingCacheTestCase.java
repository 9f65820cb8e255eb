/*
 * Base test that checks a given backend really caches values. with() wraps the backend in a
 * SerializingCache whose loader stamps each entry with a call counter. It then checks that the
 * first find loads the value (counter 0) and that later finds return that stored entry instead of
 * loading again.
 */
package common.caching.serializing;

import java.io.Serializable;

import tiny.Crypto;
import tiny.test.TestCaseWithFixtures;

public abstract class SerializingCacheTestCase extends TestCaseWithFixtures {

	private int counter;
	
	protected static class TestEntry implements Serializable {
		private final int k;
		private final int c;
		
		public TestEntry(int k, int c) {
			this.k = k;
			this.c = c;
		}
	}
	
	protected void with(SerializingCacheBackend<TestEntry> backend) {
		counter = 0;
		SerializingCache<SerializingCacheKey, TestEntry> c = new SerializingCache<SerializingCacheKey, TestEntry>("Test", backend) {
			@Override
			public TestEntry loadValueForKey(SerializingCacheKey key) {
				// The entry carries the key's hashCode so the test can tie it to its key; the
				// counter was reset to zero in with().
				int hashCode = key.hashCode();
				return new TestEntry(hashCode, counter++);
			}
		};
		
		// pick a random cache key
		SerializingCacheKey k = new SerializingCacheKey.ConstantSerializingCacheKey(Crypto.getOpaqueUniqueId());
		
		// first fetch loads the value
		TestEntry te = c.find(k);
		assertEquals(k.hashCode(), te.k);
		assertEquals(0, te.c);
		
		// later fetches return the cached value
		assertEquals(te.k, c.find(k).k);
		assertEquals(te.c, c.find(k).c);
	}
	
}
