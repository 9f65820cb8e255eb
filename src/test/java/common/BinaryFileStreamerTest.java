/*
 * Checks that BinaryFileStreamer copies a file to an output stream while another writer keeps
 * appending to it, and that once it is told the final length, every byte has reached the output in
 * order.
 */
package common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.joda.time.Duration;
import org.junit.Test;

/** A file is streamed out while it is still being written. */
public class BinaryFileStreamerTest {

	@Test(timeout = 20000)
	public void growingFileIsStreamedToTheEnd() throws Exception {
		File f = File.createTempFile("growing", ".bin");
		f.deleteOnExit();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder written = new StringBuilder();
		try (FileOutputStream w = new FileOutputStream(f)) {
			// The streamer is created before anything is written, so it starts on an empty file
			// and has to follow it as it grows.
			BinaryFileStreamer s = new BinaryFileStreamer(f, out, Duration.millis(10));
			for (int i = 0; i < 20; i++) {
				String part = "part " + i + ";";
				w.write(part.getBytes());
				w.flush();
				written.append(part);
				// Pauses of 30 ms come after parts 0, 5, 10 and 15, so writes arrive in bursts
				// with gaps between them, while the streamer is running.
				Thread.sleep(i % 5 == 0 ? 30 : 0);
			}
			// Called while the writer is still open; the assertion right after relies on all
			// f.length() bytes being in out by the time this returns.
			s.fileComplete(f.length());
		}
		assertEquals(written.toString(), out.toString());
	}
}
