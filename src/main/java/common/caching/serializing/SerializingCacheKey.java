package common.caching.serializing;

/**
 * Keys whose serialized strings are equal share one cache entry, so the string must differ
 * whenever the loaded value would.
 */
public interface SerializingCacheKey {

	/**
	 * Returns the String representation of this cache key. E.g., "myprefix" + id.
	 */
	String getSerializedCacheKey();
	
	/**
	 * A SerializingCacheKey which always serializes to the given string.
	 */
	static class ConstantSerializingCacheKey implements SerializingCacheKey {

		private final String key;
		
		public ConstantSerializingCacheKey(String key) {
			this.key = key;
		}
		
		@Override
		public String getSerializedCacheKey() {
			return key;
		}
	}
	
}
