package tiny;

/** A lazy value: {@link #make()} runs once, on the first {@link #call()}. */
public abstract class MemoizingValue<X> {
	private volatile boolean made;
	private X value;

	protected abstract X make();

	public X call() {
		if (!made) {
			synchronized (this) {
				if (!made) {
					value = make();
					made = true;
				}
			}
		}
		return value;
	}
}
