/*
 * Runs the shared CacheBaseTestCase tests against a ConcurrentLruCache whose loader is the test's
 * value maker.
 */
package common.caching;

public class ConcurrentLruCacheTest extends CacheBaseTestCase {

	@Override
	protected <K, V> CacheBase<?, K, V> makeCache(final int size, final ValueMaker<K, V> valueMaker) {
		return new ConcurrentLruCache<K, V>("ConcurrentLruCache", size) {
			@Override protected V loadValueForKey(K k) {
				return valueMaker.getTestValueForKey(k);
			}
		};
	}
	
}
