package tiny;

import java.util.Date;

/** Null-safe comparisons. */
public final class Compare {
	private Compare() {
	}

	/** Null-safe equals; Dates (and Timestamps) are equal when their getTime() is. */
	public static boolean equals(Object a, Object b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		if (a instanceof Date && b instanceof Date) return ((Date) a).getTime() == ((Date) b).getTime();
		return a.equals(b);
	}

	/** Null-safe compareTo; null sorts first. */
	public static <T extends Comparable<? super T>> int compare(T a, T b) {
		if (a == b) return 0;
		if (a == null) return -1;
		if (b == null) return 1;
		return a.compareTo(b);
	}

	public static int compareInt(int a, int b) {
		return Integer.compare(a, b);
	}
}
