/*
 * Stores values under TypeTag keys, and get returns the value already cast to the tag's type
 * parameter; the two tag factories make keys that match in different ways.
 */
package common;

import tiny.Empty;

import java.io.Serializable;
import java.util.Map;

import tiny.MapDecorator;

/**
 * Like a Map, but is keyed on TypeTags.
 * 
 * 
 */
public class TypedMap extends
		MapDecorator<TypedMap.TypeTag<?>, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Each call returns a new anonymous tag that matches by identity only, so it finds only values
	 * stored under that same instance.
	 */
	public static <X> TypeTag<X> tag() {
		return new TypeTag<X>() {
		};
	}

	public static <X> TypeTag<X> tag(final String uniqid) {
		class SimpleTag implements TypeTag<X>, Serializable {
			private static final long serialVersionUID = 1L;

			@Override
			public int hashCode() {
				return uniqid.hashCode();
			}

			@Override
			public boolean equals(Object obj) {
				// Tags from tag(String) are equal when their strings are equal, so separate calls
				// with one string share a key.
				if (obj instanceof SimpleTag
						&& ((SimpleTag) obj).tagIs(uniqid))
					return true;
				return false;
			}

			private boolean tagIs(String s) {
				return uniqid.equals(s);
			}

			public String toString() {
				return "SimpleTag: " + uniqid;
			}
		};
		return new SimpleTag();
	}

	public TypedMap() {
		super(Empty.<TypeTag<?>, Object> hashMap());
	}

	public TypedMap(Map<TypeTag<?>, Object> map) {
		super(map);
	}

	@SuppressWarnings("unchecked")
	public <X> X get(TypeTag<X> x) {
		return (X) super.get(x);
	}

	public static <X, Y> Y safeCast(TypeTag<X> a, TypeTag<Y> b, X c) {
		assert (a.equals(b));
		return (Y) c;
	}

	/**
	 * Key type of a TypedMap, carrying the type of the value stored under it.
	 */
	public interface TypeTag<X> {
	}
	
}
