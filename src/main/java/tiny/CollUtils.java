package tiny;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

/** Collection helpers. Methods named ...Copy return a new list; sorted, reverse change the list given. */
public final class CollUtils {
	private CollUtils() {
	}

	@SafeVarargs
	public static <E extends Enum<E>> EnumSet<E> enumSetOf(Class<E> type, E... es) {
		EnumSet<E> s = EnumSet.noneOf(type);
		Collections.addAll(s, es);
		return s;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] newArray(Class<T> type, int length) {
		return (T[]) Array.newInstance(type, length);
	}

	public static <E> E[] toArray(Class<E> type, Collection<? extends E> c) {
		return c.toArray(newArray(type, c.size()));
	}

	/** @return a copy sorted by key */
	public static <K extends Comparable<? super K>, V> Map<K, V> sortedByKeyCopy(Map<K, V> m) {
		return new TreeMap<K, V>(m);
	}

	/** Adds x to the list under k, creating the list when absent */
	public static <K, X> void addToMapList(Map<K, List<X>> m, K k, X x) {
		List<X> l = m.get(k);
		if (l == null) m.put(k, l = Empty.list());
		l.add(x);
	}

	/** Counts x: absent gives 1 */
	public static <X> void addOne(Map<X, Integer> m, X x) {
		Integer n = m.get(x);
		m.put(x, n == null ? 1 : n + 1);
	}

	/** @return the elements as a list; null gives an empty list */
	@SafeVarargs
	public static <T> List<T> asListOrEmpty(T... ts) {
		return ts == null ? Empty.<T> list() : Arrays.asList(ts);
	}

	/** @return a new list of the non-null elements (a null array gives an empty list) */
	@SafeVarargs
	public static <X> List<X> listWithNonNulls(X... xs) {
		List<X> l = Empty.list();
		addNonNulls(l, xs);
		return l;
	}

	/** Adds the non-null elements. @return c */
	@SafeVarargs
	public static <X> Collection<X> addNonNulls(Collection<X> c, X... xs) {
		if (xs != null)
			for (X x : xs)
				if (x != null) c.add(x);
		return c;
	}

	/** Sorts in place. @return l */
	public static <X extends Comparable<? super X>> List<X> sorted(List<X> l) {
		Collections.sort(l);
		return l;
	}

	/** Sorts in place. @return l */
	public static <X> List<X> sorted(List<X> l, Comparator<? super X> c) {
		Collections.sort(l, c);
		return l;
	}

	public static <X extends Comparable<? super X>> List<X> sortedCopy(Collection<? extends X> c) {
		return sorted(Empty.<X> list(c));
	}

	public static <X> List<X> sortedCopy(Collection<? extends X> c, Comparator<? super X> comp) {
		return sorted(Empty.<X> list(c), comp);
	}

	/** Reverses in place. @return l */
	public static <X> List<X> reverse(List<X> l) {
		Collections.reverse(l);
		return l;
	}

	public static <X> List<X> reversedCopy(Collection<X> c) {
		return reverse(Empty.list(c));
	}

	/** Folds from the last element to the first; f gets (element, accumulated value) */
	public static <X, A> A foldRight(Iterable<? extends X> xs, A initial, Func<Pair<X, A>, A> f) {
		List<? extends X> l = toList(xs);
		A a = initial;
		for (ListIterator<? extends X> it = l.listIterator(l.size()); it.hasPrevious();)
			a = f.call(Pair.cons(it.previous(), a));
		return a;
	}

	/** @return a new list of the accepted elements */
	public static <X> List<X> filteredCopy(Iterable<? extends X> xs, Predicate<? super X> p) {
		List<X> l = Empty.list();
		for (X x : xs)
			if (p.accept(x)) l.add(x);
		return l;
	}

	/** @return a new list of the accepted elements */
	public static <X, Z extends Exception> List<X> filteredCopy(Iterable<? extends X> xs, EPredicate<? super X, Z> p)
			throws Z {
		List<X> l = Empty.list();
		for (X x : xs)
			if (p.accept(x)) l.add(x);
		return l;
	}

	/** @return a new list of the accepted elements */
	public static <X> List<X> filtered(List<X> l, Predicate<? super X> p) {
		return filteredCopy(l, p);
	}

	/** @return the first accepted element, or null */
	public static <X> X find(Iterable<X> xs, Predicate<? super X> p) {
		for (X x : xs)
			if (p.accept(x)) return x;
		return null;
	}

	public static <X> boolean acceptsAny(Iterable<? extends X> xs, Predicate<? super X> p) {
		for (X x : xs)
			if (p.accept(x)) return true;
		return false;
	}

	public static <X> List<X> flatten(Iterable<? extends Collection<? extends X>> cs) {
		List<X> l = Empty.list();
		for (Collection<? extends X> c : cs)
			l.addAll(c);
		return l;
	}

	/** @return a new list of all but the first element */
	public static <X> List<X> tail(List<X> l) {
		return Empty.list(l.subList(1, l.size()));
	}

	public static <X> List<X> toList(Iterable<X> xs) {
		List<X> l = Empty.list();
		for (X x : xs)
			l.add(x);
		return l;
	}

	public static <X> Set<X> union(Collection<? extends X> a, Collection<? extends X> b) {
		Set<X> s = Empty.hashSet(a);
		s.addAll(b);
		return s;
	}

	/** @throws java.util.NoSuchElementException when empty */
	public static <X> X first(Iterable<X> xs) {
		return xs.iterator().next();
	}

	/** @return the first element, or null when empty */
	public static <X> X firstOrNull(Iterable<X> xs) {
		Iterator<X> it = xs.iterator();
		return it.hasNext() ? it.next() : null;
	}

	public static <X> X last(List<X> l) {
		return l.get(l.size() - 1);
	}

	public static <X> X randomElement(List<X> l) {
		return l.get(ThreadLocalRandom.current().nextInt(l.size()));
	}
}
