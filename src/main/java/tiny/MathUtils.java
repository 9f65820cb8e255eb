package tiny;

public final class MathUtils {
	private MathUtils() {
	}

	/** Clamps i into [lo, hi); lo when the segment is empty. */
	public static int inSegment(int i, int lo, int hi) {
		return Math.max(lo, Math.min(i, hi - 1));
	}
}
