// Stand-in for voldemort.versioning.Versioned of Project Voldemort (key-value store client), not a Maven
// dependency here: a value with its version; the vector clock is reduced to a counter (0 = fresh).
package voldemort.versioning;

public final class Versioned<T> {
	private final T value;
	private final long version;

	public Versioned(T value, long version) {
		this.value = value;
		this.version = version;
	}

	/** The value with a fresh version. */
	public static <T> Versioned<T> value(T value) {
		return new Versioned<T>(value, 0);
	}

	public T getValue() {
		return value;
	}

	public long getVersion() {
		return version;
	}
}
