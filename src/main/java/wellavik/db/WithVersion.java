package wellavik.db;

/** An object with the version it was stored under. */
public final class WithVersion<X> {
	private final X object;
	private final long version;

	public WithVersion(X object, long version) {
		this.object = object;
		this.version = version;
	}

	public X getObject() {
		return object;
	}

	public long getVersion() {
		return version;
	}
}
