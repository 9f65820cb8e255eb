/*
 * Stand-in for bmsi.util.Diff of the Java port of GNU diff by Stuart D. Gathman (bmsi.com), which no
 * package registry serves. Only the members common.test.CommonTest uses; java-diff-utils does the work.
 */
package bmsi.util;

import java.util.ArrayList;
import java.util.List;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.Patch;

/** Compares two sequences, element by element (by their toString). */
public class Diff {
	private final Object[] a, b;

	public Diff(Object[] a, Object[] b) {
		this.a = a;
		this.b = b;
	}

	/** The changes that turn the first sequence into the second; the flag is ignored. */
	public change diff_2(boolean reverse) {
		return new change(DiffUtils.diff(lines(a), lines(b)));
	}

	static List<String> lines(Object[] x) {
		List<String> l = new ArrayList<String>();
		for (Object o : x)
			l.add(String.valueOf(o));
		return l;
	}

	/** The edit script (in the original a linked list of hunks). */
	public static class change {
		final Patch<String> patch;

		change(Patch<String> patch) {
			this.patch = patch;
		}
	}
}
