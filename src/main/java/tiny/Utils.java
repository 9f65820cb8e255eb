package tiny;

public final class Utils {
	private Utils() {
	}

	/** @return the first non-null argument, or null */
	@SafeVarargs
	public static <T> T coalesce(T... ts) {
		for (T t : ts)
			if (t != null)
				return t;
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <X> X uncheckedCast(Object o) {
		return (X) o;
	}
}
