package tiny;

/**
 * Rethrowing helpers. Every method always throws; the return type only lets
 * callers write {@code throw Rethrow.x(...)}. A comment is attached to a
 * throwable as a suppressed {@link Comment}, so it shows in its stack trace.
 */
public final class Rethrow {
	private Rethrow() {
	}

	/** Carries a comment on a throwable; has no stack trace of its own. */
	private static final class Comment extends Throwable {
		private static final long serialVersionUID = 1L;

		Comment(String comment) {
			super(comment, null, false, false);
		}
	}

	/** @return t itself, with the comment attached */
	public static <X extends Throwable> X comment(X t, String comment) {
		t.addSuppressed(new Comment(comment));
		return t;
	}

	/** Throws t if unchecked, else t wrapped in a RuntimeException. */
	public static Error rethrow(Throwable t) {
		throw unchecked(t, null);
	}

	/** Throws t as it is, even if it is a checked exception. */
	public static Error uncheckedThrow(Throwable t) {
		throw Rethrow.<RuntimeException> sneaky(t);
	}

	/** Throws t with the comment attached if unchecked, else a RuntimeException(comment, t). */
	public static RuntimeException rethrowWithComment(Throwable t, String comment) {
		throw unchecked(t, comment);
	}

	private static RuntimeException unchecked(Throwable t, String comment) {
		if (t instanceof RuntimeException || t instanceof Error)
			throw uncheckedThrow(comment == null ? t : comment(t, comment));
		return comment == null ? new RuntimeException(t) : new RuntimeException(comment, t);
	}

	@SuppressWarnings("unchecked")
	private static <Z extends Throwable> Z sneaky(Throwable t) throws Z {
		throw (Z) t;
	}
}
