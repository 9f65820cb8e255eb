/*
 * CachedThunk makes a Thunk usable as a map key: two instances are equal only if they are of
 * exactly the same class and hold element-wise equal key arrays.
 */
package common.caching;

import common.TypedMap;

import java.util.Arrays;

public abstract class CachedThunk<X> extends Thunk<X> implements TypedMap.TypeTag<Thunk<X>> {
	
	private final Object[] keys;
	
	public CachedThunk(Object... keys) {
		this.keys = keys;
	}

	@Override public final boolean equals(Object o) {
		// Comparing exact classes keeps thunks of different subclasses apart even when their keys
		// match.
		if (o == null || o.getClass() != getClass()) return false;
		return Arrays.equals(keys, ((CachedThunk<?>)o).keys);
	}

	@Override public final int hashCode() {
		return Arrays.hashCode(keys);
	}

}
