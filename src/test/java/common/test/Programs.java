package common.test;

import common.Common;
import common.ProcessFailsafe;
import common.ProcessIOWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.joda.time.Duration;

import tiny.Empty;

/** Runs a main class of this build the way README's commands run it, for the tests of the programs. */
public final class Programs {
	private Programs() {
	}

	/** The standard output of the main class with its arguments, run in this JVM. */
	public static String stdout(String... mainAndArgs) throws Throwable {
		// logging starts on the real standard output
		Common.getLog().info("Running " + Arrays.toString(mainAndArgs));
		// The real standard output is restored in finally, even if the main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush, and UTF-8 both here and in toString, so the bytes decode as they were
		// written.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Common.chainMain(mainAndArgs, 0);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	/** The main class with its arguments run in a JVM of its own in the folder dir; stopped after a minute. */
	public static ProcessIOWrapper run(File dir, String... mainAndArgs) throws Exception {
		// Uses the same java binary and class path as this JVM. -ea turns on assertions, and
		// --add-opens allows reflective access into java.lang.
		List<String> cmd = Empty.list(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-ea",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(mainAndArgs));
		Process p = new ProcessBuilder(cmd).directory(dir).start();
		// The failsafe stops the process if it runs longer than a minute.
		try (ProcessFailsafe fs = new ProcessFailsafe(p, Duration.standardMinutes(1))) {
			return ProcessIOWrapper.buffered(p).waitFor();
		}
	}
}
