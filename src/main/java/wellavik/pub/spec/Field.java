/*
 * Defines a typed field that reads its value from a context, parses and unparses text, and exposes
 * a key and a runtime type.
 */
package wellavik.pub.spec;

import common.TypedMap;

import tiny.Func;

import wellavik.pub.ctx.Context;

public interface Field<X> { 
	
	/**
	 * Maps a field to its key, for use wherever a tiny.Func over fields is accepted.
	 */
	public static final Func<Field<?>,String> FIELD_KEYS = new Func<Field<?>, String>() {
		@Override public String call(Field<?> f) {
			return f.getKey();
		}
	};
	
	X valueIn(Context ctx);
	X parseValue(String s);
	X parseValue(String s,TypedMap opts);
	X parseOrNull(String s);
	String unparseValue(X x);
	String getKey();
	Class<X> getFieldType();
	<T> Field<T> asTypedFieldOrNull(Class<T> tClz);

}
