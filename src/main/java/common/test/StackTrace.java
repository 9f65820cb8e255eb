package common.test;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang.StringEscapeUtils;

/** Stack traces as text. */
public final class StackTrace {
	private static final String BOLD_RED = "\u001B[1;31m", DIM = "\u001B[2m", RESET = "\u001B[0m";

	private StackTrace() {
	}

	public static String toString(StackTraceElement[] trace) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement e : trace)
			sb.append("\tat ").append(e).append('\n');
		return sb.toString();
	}

	/** The full trace with causes, as printStackTrace writes it; never null. */
	public static String toString(Throwable t) {
		if (t == null) return "null";
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static void printHtml(Throwable t, PrintWriter out) {
		out.println("<pre>" + StringEscapeUtils.escapeHtml(toString(t)) + "</pre>");
	}

	/** The trace for a terminal: exception lines in bold red, library frames dimmed. */
	public static void terminal(Throwable t, PrintStream out) {
		for (String line : toString(t).split("\n")) {
			String s = line.trim();
			String colour = !s.startsWith("at ") && !s.startsWith("...") ? BOLD_RED : s.matches("at (java|javax|jdk|sun|junit|org\\.junit)\\..*") ? DIM : null;
			out.println(colour == null ? line : colour + line + RESET);
		}
		out.flush();
	}
}
