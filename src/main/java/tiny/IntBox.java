package tiny;

/** A mutable int, e.g. a counter. */
public class IntBox {
	public int val;

	@Override
	public String toString() {
		return String.valueOf(val);
	}
}
