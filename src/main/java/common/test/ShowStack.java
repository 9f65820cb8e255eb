package common.test;

import common.Common;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;

import tiny.LogOnFailureThread;
import tiny.Strings;

/**
 *
 * <p> Quick and dirty program to visualize pending threads without using external helper apps.
 *
 * <p> Runs as a background daemon thread and periodically writes the stacks of the threads whose
 *     name matches the given regular expression to /tmp/fifo, then chains to the real main class
 *     given by the remaining arguments.
 */
public class ShowStack implements Runnable
{

	private final static int LINES_BEFORE = 35;
	private final static int LINES_AFTER = 10;

	private final String	string;

	public ShowStack(final String string) {
		this.string = string;
	}

	Thread lock = null;

	@Override
	public void run() {
		try {
			final PrintStream o = new PrintStream(new FileOutputStream("/tmp/fifo"));
			while (true) {
				Thread.sleep(100);
				if (! enable) continue;
				o.printf("", 1.0e-6 * (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
				final Thread[] ts = new Thread[Thread.activeCount()];
				Thread.enumerate(ts);
				for (final Thread t : ts) {
					if (t == null) continue;
					if (! t.getName().matches(string) && t != lock) continue;
					lock = t;
					o.println("" + Strings.shorten(t.getName(), 110));
					final StackTraceElement[] st = t.getStackTrace();
					Collections.reverse(Arrays.asList(st));
					int n = 0;
					for (final StackTraceElement e : st) {
						if (!e.getClassName().matches(".*(proxool|junit|sun.reflect).*")) {
							st[n++] = e;
						}
					}
					for (int i = 0; i < n; i++) {
						if (i >= LINES_BEFORE && i < n - LINES_AFTER) {
							if (i == LINES_BEFORE)
								o.println("");
						} else {
							o.println("" + st[i]);
						}
					}
				}
				o.println("");
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(final String[] argv) throws Throwable {
		final Thread t = new LogOnFailureThread(new ShowStack(argv[0]));
		t.setDaemon(true);
		t.start();
		Common.chainMain(argv, 1);
	}

	static boolean enable = true;

	public static void off() { enable = false; }
	public static void on() { enable = true; }

}
