/*
 * Each static factory returns a new mutable collection, map, queue or StringBuilder, so callers
 * never share an instance between calls. ListBuilder and MapBuilder wrap one such collection and
 * return themselves from add and put, so calls can be chained. Their get and getMap methods return
 * that same live collection, not a copy. buildMap starts from a LinkedHashMap, so built maps keep
 * their entries in insertion order.
 */
package tiny;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

/** Factories of new, mutable collections (and StringBuilders). */
public final class Empty {
	private Empty() {
	}

	/** Fluent list building. */
	public static final class ListBuilder<T, L extends List<T>> {
		/**
		 * The collection given at construction. Every add writes into it and get returns it
		 * itself, so changes made through either the builder or the returned list are seen by
		 * both.
		 */
		private final L list;

		private ListBuilder(L list) {
			this.list = list;
		}

		public ListBuilder<T, L> add(T t) {
			list.add(t);
			return this;
		}

		@SafeVarargs
		public final ListBuilder<T, L> addAll(T... ts) {
			// All elements go in one call, in array order, after any already added.
			list.addAll(Arrays.asList(ts));
			return this;
		}

		public L get() {
			return list;
		}
	}

	/** Fluent map building. */
	public static final class MapBuilder<K, V, M extends Map<K, V>> {
		private final M map;

		private MapBuilder(M map) {
			this.map = map;
		}

		public MapBuilder<K, V, M> put(K k, V v) {
			map.put(k, v);
			return this;
		}

		public M getMap() {
			return map;
		}
	}

	public static <X> ListBuilder<X, List<X>> buildList() {
		return new ListBuilder<X, List<X>>(Empty.<X> list());
	}

	public static <X> ListBuilder<X, List<X>> buildList(X first) {
		// The element type is given explicitly so that the new empty builder's type matches
		// first's type.
		return Empty.<X> buildList().add(first);
	}

	/** A builder of Object, so that any element can follow the given ones. */
	public static ListBuilder<Object, List<Object>> buildList(Collection<?> first) {
		// first is copied into a new ArrayList, so later adds never change the caller's
		// collection. Because the list holds Object, elements of any type may follow.
		return new ListBuilder<Object, List<Object>>(Empty.<Object> list(first));
	}

	/** Map builder keeping insertion order */
	public static <X, Y> MapBuilder<X, Y, Map<X, Y>> buildMap() {
		return new MapBuilder<X, Y, Map<X, Y>>(Empty.<X, Y> linkedHashMap());
	}

	public static <X, Y> MapBuilder<X, Y, Map<X, Y>> buildMap(X k, Y v) {
		return Empty.<X, Y> buildMap().put(k, v);
	}

	public static <X> List<X> list() {
		return new ArrayList<X>();
	}

	public static <X> List<X> list(int capacity) {
		return new ArrayList<X>(capacity);
	}

	public static <X> List<X> list(Collection<? extends X> c) {
		return new ArrayList<X>(c);
	}

	public static <X> ArrayList<X> arrayList() {
		return new ArrayList<X>();
	}

	public static <X> LinkedList<X> linkedList(Collection<? extends X> c) {
		return new LinkedList<X>(c);
	}

	public static <X> Set<X> hashSet() {
		return new HashSet<X>();
	}

	public static <X> Set<X> hashSet(Collection<? extends X> c) {
		return new HashSet<X>(c);
	}

	public static <X> Set<X> linkedHashSet() {
		return new LinkedHashSet<X>();
	}

	/**
	 * Each method call on the returned set locks the wrapper. Iterating over it still needs the
	 * caller to synchronize on the set.
	 */
	public static <X> Set<X> synchronizedSet() {
		return Collections.synchronizedSet(new HashSet<X>());
	}

	public static <K, V> HashMap<K, V> hashMap() {
		return new HashMap<K, V>();
	}

	public static <K, V> HashMap<K, V> hashMap(Map<? extends K, ? extends V> m) {
		return new HashMap<K, V>(m);
	}

	public static <K, V> Map<K, V> linkedHashMap() {
		return new LinkedHashMap<K, V>();
	}

	/** Access-ordered map that drops its least recently used entry above max entries */
	public static <K, V> LinkedHashMap<K, V> lruHashMap(final int max) {
		// The arguments are initial capacity 16, load factor 0.75 and true for access order. With
		// access order, get moves an entry to the end just as put does.
		return new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				// This runs after each insert, and size() already counts the new entry. Example
				// with max 2: put a, put b, get a, put c gives size 3, so the eldest entry, b, is
				// dropped.
				return size() > max;
			}
		};
	}

	/**
	 * EnumMap needs the key's class to size its internal array.
	 */
	public static <K extends Enum<K>, V> EnumMap<K, V> enumMap(Class<K> type) {
		return new EnumMap<K, V>(type);
	}

	public static <K, V> ConcurrentMap<K, V> concurrentMap() {
		return new ConcurrentHashMap<K, V>();
	}

	public static <X> ConcurrentLinkedQueue<X> concurrentLinkedQueue() {
		return new ConcurrentLinkedQueue<X>();
	}

	public static <X> LinkedBlockingQueue<X> linkedBlockingQueue() {
		return new LinkedBlockingQueue<X>();
	}

	public static StringBuilder sb() {
		return new StringBuilder();
	}

	public static StringBuilder sb(String s) {
		return new StringBuilder(s);
	}

	public static StringBuilder sb(int capacity) {
		return new StringBuilder(capacity);
	}
}
