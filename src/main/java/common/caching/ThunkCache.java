package common.caching;

import common.TypedMap;

import java.util.Map;

/**This class guarantees that for each CachedThunk, {@link Thunk#make()} will be evaluated no more than once per cache.*/
public class ThunkCache {

	private final TypedMap map;

	public ThunkCache() {
		map=new TypedMap();
	}

	public ThunkCache(Map m) {
		map=new TypedMap(m);
	}

	/**
	 * The first thunk stored for a key is kept. Later equal thunks call that stored instance
	 * instead of themselves.
	 */
	public <X> X force(CachedThunk<X> thunk) {
		if(map.containsKey(thunk)) return map.get(thunk).call();
		map.put(thunk, thunk);
		return thunk.call();
	}
	
	public Object forceIfCachedThunk(Object o) {
		if (o instanceof CachedThunk<?>) {
			return force((CachedThunk<?>) o);
		}
		return o;
	}
	
	/**
	 * With no cache, each thunk is evaluated through its own call and nothing is shared.
	 */
	public static Object forceIfCachedThunk(ThunkCache cache, Object o) {
		if (cache == null) {
			if (o instanceof CachedThunk<?>) {
				return ((CachedThunk<?>) o).call();
			}
			return o;
		}
		return cache.forceIfCachedThunk(o);
	}
	
}
