/*
 * Stand-in for bmsi.util.DiffPrint of the Java port of GNU diff by Stuart D. Gathman (bmsi.com), which
 * no package registry serves. Only the members common.test.CommonTest uses; java-diff-utils does the work.
 */
package bmsi.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

import com.github.difflib.UnifiedDiffUtils;

public class DiffPrint {
	/** Prints an edit script as a unified diff (3 lines of context). */
	public static class UnifiedPrint {
		private final Object[] a;
		private Writer out;

		public UnifiedPrint(Object[] a, Object[] b) {
			this.a = a;
		}

		public void setOutput(Writer out) {
			this.out = out;
		}

		public void print_script(Diff.change script) {
			try {
				for (String line : UnifiedDiffUtils.generateUnifiedDiff("a", "b", Diff.lines(a), script.patch, 3))
					out.write(line + "\n");
				out.flush();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
