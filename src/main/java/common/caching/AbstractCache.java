package common.caching;

import java.util.List;

import tiny.Empty;

/**threadsafe memoizing map*/
public abstract class AbstractCache<K, V> extends CacheBase<Object, K, V> {

	/**
	 * Must stay a power of two, because CacheBase picks a lock by masking the key hash with size
	 * minus one.
	 */
	private final static int CONCURRENCY_LEVEL = 32;
	
	/**
	 * These locks are only monitors, and the subclass storage is shared by all 32 stripes, so that
	 * storage must handle access from several stripes at once.
	 */
	protected AbstractCache(){
		super(new LockMaker<Object>(){
			@Override
			public List<Object> makeLocks() {
				List<Object> l = Empty.list(CONCURRENCY_LEVEL);
				for (int i = 0; i <CONCURRENCY_LEVEL; i++)
					l.add(new Object());
				return l;
			}
		});
	}

	/**returns the value associated with the given key.
	if key is not present, returns NOT_PRESENT*/
	protected abstract Object getValue(K key);

	/**associates key with value in cache, possibly evicting older entries*/
	protected abstract void addValue(K key,V value);

	/**associates key with value in cache but does not evict older entries*/
	protected abstract void setValue(K key, V value);

	protected abstract void dropKey(K key);

	/**
	 * The lock carries no data here, so it is dropped.
	 */
	@Override protected Object getValue(Object lock, K key) {
		return getValue(key);
	}

	@Override protected void addValue(Object lock, K key, V value) {
		addValue(key, value);
	}

	@Override protected void setValue(Object lock, K key, V value) {
		setValue(key, value);
	}

	@Override protected void dropKey(Object lock, K key) {
		dropKey(key);
	}
}
