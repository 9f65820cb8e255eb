package tiny;

/** A function from A to B. */
public interface Func<A, B> {
	B call(A a);
}
