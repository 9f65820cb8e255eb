package tiny;

/** A predicate whose test may throw a checked exception Z. */
public interface EPredicate<E, Z extends Exception> {
	boolean accept(E e) throws Z;
}
