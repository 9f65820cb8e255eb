/*
 * Starts real shell commands. It checks that ProcessFailsafe ends a process that outlives its
 * duration, and that ProcessIOWrapper still collects a normal run's output and exit code.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.joda.time.Duration;
import org.junit.Test;

/** Processes fed and drained by {@link ProcessIOWrapper}, killed by {@link ProcessFailsafe}. */
public class ProcessTimeLimitTest {

	@Test(timeout = 20000)
	public void processOverItsTimeIsKilled() throws Exception {
		long start = System.nanoTime();
		// sleep 30 would outlast the 300 ms limit. A non-zero exit and less than 10 seconds
		// elapsed show the process was killed, not waited out.
		Process p = new ProcessBuilder("sleep", "30").start();
		try (ProcessFailsafe fs = new ProcessFailsafe(p, Duration.millis(300))) {
			ProcessIOWrapper w = ProcessIOWrapper.buffered(p).waitFor();
			assertNotEquals(0, w.exitValue());
		}
		assertTrue(System.nanoTime() - start < 10_000_000_000L);
	}

	@Test(timeout = 20000)
	public void processWithinItsTimeRunsToTheEnd() throws Exception {
		// The script copies stdin to stdout, writes to stderr and exits 3. One run therefore
		// checks input feeding, both buffered streams and the exit code, with 10 seconds to spare.
		Process p = new ProcessBuilder("sh", "-c", "cat; echo oops >&2; exit 3").start();
		try (ProcessFailsafe fs = new ProcessFailsafe(p, Duration.standardSeconds(10))) {
			ProcessIOWrapper w = ProcessIOWrapper.buffered(p).waitFor(new ByteArrayInputStream("fed in\n".getBytes()));
			assertEquals(3, w.exitValue());
			assertEquals("fed in\n", w.getBufferedStdoutString());
			assertEquals("oops\n", w.getBufferedStderrString());
		}
	}
}
