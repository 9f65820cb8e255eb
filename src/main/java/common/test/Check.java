package common.test;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import junit.framework.Assert;

import tiny.Empty;
import tiny.Pair;

/** Test assertions. */
public final class Check {
	private Check() {
	}

	public static void eq(Object actual, Object expected) {
		Assert.assertEquals(expected, actual);
	}

	/** The iterator yields exactly the expected values, in order. */
	public static void iterator(Iterator<?> it, Object... expected) {
		List<Object> actual = Empty.list();
		while (it.hasNext())
			actual.add(it.next());
		Assert.assertEquals(Arrays.asList(expected), actual);
	}

	/**
	 * Runs the call up to attempts times and fails unless one run takes at most ms milliseconds.
	 * Returns that run's result and its time in ms.
	 */
	public static <X> Pair<X, Long> inTime(Callable<X> call, long ms, int attempts) throws Exception {
		long best = Long.MAX_VALUE;
		for (int i = 0; i < attempts; i++) {
			long start = System.nanoTime();
			X x = call.call();
			long took = (System.nanoTime() - start) / 1000000;
			if (took <= ms) return Pair.cons(x, took);
			best = Math.min(best, took);
		}
		throw new AssertionError("Took " + best + " ms at best in " + attempts + " attempts, limit " + ms + " ms");
	}

	/**
	 * Subclass with here() as an anonymous class: the constructor runs here() and fails unless it
	 * throws the expected exception (or one with it as a cause).
	 */
	public abstract static class MustCrash {
		/** Expects an exception of this class. */
		public MustCrash(Class<? extends Throwable> expected) {
			Throwable t = run();
			for (Throwable c = t; c != null; c = c.getCause())
				if (expected.isInstance(c)) return;
			throw new AssertionError("Expected " + expected.getName() + ", got " + t, t);
		}

		/** Expects an exception whose message contains this text. */
		public MustCrash(String expectedText) {
			Throwable t = run();
			for (Throwable c = t; c != null; c = c.getCause())
				if (c.getMessage() != null && c.getMessage().contains(expectedText)) return;
			throw new AssertionError("Expected an exception with \"" + expectedText + "\", got " + t, t);
		}

		private Throwable run() {
			try {
				here();
			} catch (Throwable t) {
				return t;
			}
			throw new AssertionError("Did not crash");
		}

		public abstract void here() throws Throwable;
	}
}
