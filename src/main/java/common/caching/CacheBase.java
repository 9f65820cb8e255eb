package common.caching;

import common.Common;

import java.util.List;

/**
 * Striped cache: each key maps to one lock, and lookup, load and store for that key all happen
 * under it. Concurrent find calls for one key therefore load it once.
 */
public abstract class CacheBase<LockType, K,V> {

	/**
	 * This sentinel is distinct from null so that a cached null value counts as a hit.
	 */
	protected final static Object NOT_PRESENT = new Object();

	protected final Throwable createdHere = new Throwable();
	protected volatile int hits = 0;
	protected volatile int miss = 0;
	private final List<LockType> locks;
	
	protected CacheBase(LockMaker<LockType> lockMaker) {
		this.locks = lockMaker.makeLocks();
		// Checked only when assertions are enabled.
		assert Integer.bitCount(locks.size()) == 1 : "Number of locks must be a power of two: " + locks.size();
	}
	
	private LockType getLockFor(Object key) {
		// The mask acts as a modulo only for a power-of-two size. With 32 locks it keeps the low 5
		// bits of hashCode. A null key throws here.
		final int index = key.hashCode() & (locks.size() - 1);
		return locks.get(index);
	}
	
	public V find(K key){
		final LockType lock = getLockFor(key);

		synchronized(lock){
			Object obj = getValue(lock, key);
			if (obj == NOT_PRESENT) {
				// XXX store NOT_PRESENT as well to avoid repeated loading of non-existent values 
				V v = loadValueForKey(key);
				addValue(lock, key, v);
				obj = v;
				miss++;
			} else {
				hits++;
			}
			return Common.<V>uncheckedCast(obj);
		}
	}
	
	/**
	 * Returns null both for an absent key and for a cached null. It never loads and does not touch
	 * hits or miss.
	 */
	public V findIfCached(K key){
		final LockType lock = getLockFor(key);

		synchronized(lock){
			Object obj = getValue(lock, key);
			if (obj == NOT_PRESENT) {
				return null;
			} else {
				return Common.<V>uncheckedCast(obj);
			}
		}
	}

	public void invalidateKey(K key) {
		final LockType lock = getLockFor(key);

		synchronized(lock){
			dropKey(lock, key);
		}
	}

	protected interface LockMaker<T> {
		public List<T> makeLocks();
	}
	
	protected abstract V loadValueForKey(K key);

	/**returns the value associated with the given key.
	if key is not present, returns NOT_PRESENT*/
	protected abstract Object getValue(LockType lock, K key);

	/**associates key with value in cache, possibly evicting older entries*/
	protected abstract void addValue(LockType lock, K key,V value);

	/**associates key with value in cache but does not evict older entries*/
	protected abstract void setValue(LockType lock, K key, V value);

	protected abstract void dropKey(LockType lock, K key);

}
