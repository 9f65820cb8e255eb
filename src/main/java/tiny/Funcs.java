package tiny;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Helpers applying {@link Func}s. */
public final class Funcs {
	private Funcs() {
	}

	/** Eager: a new list of f applied to each element. */
	public static <A, B> List<B> map(Iterable<? extends A> as, Func<A, B> f) {
		List<B> l = Empty.list();
		for (A a : as)
			l.add(f.call(a));
		return l;
	}

	public static <A, B> B[] mapArray(A[] as, Class<B> c, Func<A, B> f) {
		B[] bs = Utils.uncheckedCast(Array.newInstance(c, as.length));
		for (int i = 0; i < as.length; i++)
			bs[i] = f.call(as[i]);
		return bs;
	}

	/** Sorts l in place by the key f gives for each element (stable). */
	public static <X, Y extends Comparable<Y>> void sortBy(List<X> l, final Func<? super X, ? extends Y> f) {
		Collections.sort(l, new Comparator<X>() {
			@Override
			public int compare(X a, X b) {
				return f.call(a).compareTo(f.call(b));
			}
		});
	}
}
