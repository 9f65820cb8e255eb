package common.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.ProcessIOWrapper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ShowStack writes the stacks of the threads it is told to the fifo /tmp/fifo while it chain-runs a main. */
public class ShowStackTest {
	private static final String FIFO = "/tmp/fifo";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void showsTheStackOfTheChainedMain() throws Exception {
		Path fifo = Paths.get(FIFO);
		// A regular file at the fifo path is removed so mkfifo can make a pipe there. A fifo that
		// already exists is reused.
		if (Files.isRegularFile(fifo))
			Files.delete(fifo);
		if (!Files.exists(fifo))
			assertEquals(0, new ProcessBuilder("mkfifo", FIFO).start().waitFor());
		// "main" names the thread whose stack is written; the rest is the main class to chain-run.
		ProcessIOWrapper run = Programs.run(dir.getRoot(), "common.test.ShowStack", "main", FifoReader.class.getName());
		assertEquals(run.getBufferedStderrString(), 0, run.exitValue());
		String out = run.getBufferedStdoutString();
		// The output starts with the thread name line.
		assertTrue(out, out.startsWith("main\n"));
		assertTrue(out, out.contains("common.test.ShowStack.main("));
	}

	/** The main that ShowStack chain-runs: reads the fifo until it shows this main's own stack. */
	public static class FifoReader {
		public static void main(String[] args) throws IOException {
			// Opening a fifo for reading blocks until a writer opens it.
			try (BufferedReader r = new BufferedReader(new FileReader(FIFO))) {
				for (String l; (l = r.readLine()) != null;) {
					System.out.println(l);
					// Returns once its own main frame shows up, so the process ends.
					if (l.contains(FifoReader.class.getName() + ".main("))
						return;
				}
			}
		}
	}
}
