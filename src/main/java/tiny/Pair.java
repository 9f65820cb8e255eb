/*
 * Holds two values as one immutable value, with equality and hash taken from both parts, so it can
 * serve as a map key or set element; cons is the only way to build one.
 */
package tiny;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/** An immutable pair with value equality. */
public final class Pair<A, B> {
	public final A first;
	public final B second;

	private Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> cons(A first, B second) {
		return new Pair<A, B>(first, second);
	}

	/** @return the firsts, in order */
	public static <K, V> List<K> getKeys(Collection<Pair<K, V>> pairs) {
		List<K> l = Empty.list();
		for (Pair<K, V> p : pairs)
			l.add(p.first);
		return l;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode() {
		// Null parts hash as 0, so cons(null, null) hashes to 0, while cons(1, 2) hashes to 1 * 31
		// + 2 = 33.
		return Objects.hashCode(first) * 31 + Objects.hashCode(second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
