/*
 * Narrows the predicate so that accept declares no checked exception, and adds combinators that
 * keep a reference to the wrapped predicate or set and consult it on each call.
 */
package tiny;

import java.util.Set;

public interface Predicate<E> extends EPredicate<E, RuntimeException> {
	@Override
	boolean accept(E e);

	final class Predicates {
		private Predicates() {
		}

		public static <X> Predicate<X> not(final Predicate<X> p) {
			return new Predicate<X>() {
				@Override
				public boolean accept(X x) {
					return !p.accept(x);
				}
			};
		}

		/** Accepts the elements that are not in s. */
		public static <X> Predicate<X> notInSet(final Set<? extends X> s) {
			return new Predicate<X>() {
				@Override
				public boolean accept(X x) {
					return !s.contains(x);
				}
			};
		}
	}
}
