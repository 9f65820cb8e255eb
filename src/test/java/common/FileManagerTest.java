/*
 * Tests FileManager's store, lookup and serving through an anonymous subclass. That subclass keeps
 * files in a JUnit temporary folder, caps their size at 10 bytes and allows only txt and png. The
 * servlet is an empty subclass of FileManagerServlet. Its serve method is driven with Mockito
 * request and response mocks, and the body is captured in a byte buffer. JUnit builds a fresh
 * instance for each test, so the folder starts empty every time.
 */
package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tiny.Empty;

/** The content-addressed file store and the servlet that serves it. */
public class FileManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final FileManager fm = new FileManager() {
		@Override
		public int getMaxFileSize() {
			// Ten bytes, so the 11-byte payload used below is just over the limit.
			return 10;
		}

		@Override
		protected Collection<String> allowedExtensions() {
			return Arrays.asList("txt", "png");
		}

		@Override
		protected File getFile(String name) {
			// Names go straight into the temporary folder, with no subdirectories.
			return new File(tmp.getRoot(), name);
		}

		@Override
		public List<FileEntry> list() {
			return Empty.list();
		}
	};

	private final FileManager.FileManagerServlet servlet = new FileManager.FileManagerServlet() {
	};

	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private final HttpServletRequest req = mock(HttpServletRequest.class);
	private final HttpServletResponse res = mock(HttpServletResponse.class);

	@Test
	public void storedFileIsServedByItsContentKey() throws Exception {
		FileManager.FileEntry e = fm.store("hello".getBytes(), "Greeting.TXT");
		// The key is derived from the content and ends with the extension in lower case, so
		// 'Greeting.TXT' yields '.txt'.
		assertEquals("5d41402abc4b2a76b9719d911017c592.txt", e.getKey());
		// The same bytes under another name give an equal entry, and the folder still holds only
		// one file.
		assertEquals(e, fm.store("hello".getBytes(), "again.txt"));
		assertEquals(1, tmp.getRoot().list().length);
		assertArrayEquals("hello".getBytes(), fm.getEntry(e.getKey()).load());

		// serve writes through getOutputStream, so the mock returns a stream that copies each byte
		// into body.
		when(res.getOutputStream()).thenReturn(new ServletOutputStream() {
			@Override
			public void write(int b) {
				body.write(b);
			}
		});
		servlet.serve(fm, e.getKey(), req, res);
		verify(res).setHeader("Content-Type", "text/plain");
		// A content-keyed file is sent with a public cache lifetime of 31536000 seconds, one year,
		// because its key changes whenever its content does.
		verify(res).setHeader("Cache-Control", "public, max-age=31536000");
		assertEquals("hello", body.toString());

		// The value 'x' is not the key, yet it still yields 304 and no body is written, so the
		// value need not match the key.
		when(req.getHeader("If-None-Match")).thenReturn("x");
		HttpServletResponse again = mock(HttpServletResponse.class);
		servlet.serve(fm, e.getKey(), req, again);
		verify(again).setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		verify(again, never()).getOutputStream();
	}

	@Test
	public void unknownKeyIs404() throws Exception {
		StringWriter sw = new StringWriter();
		when(res.getWriter()).thenReturn(new PrintWriter(sw));
		// A key with no stored file gets 404 and a short text body written through getWriter.
		servlet.serve(fm, "0123.txt", req, res);
		verify(res).setStatus(HttpServletResponse.SC_NOT_FOUND);
		assertEquals("// No such resource", sw.toString().trim());
	}

	@Test
	public void storeRefusesLargeFilesAndOtherTypes() {
		// Each case holds content, file name and the expected IOException message. Eleven bytes
		// exceed the 10-byte limit, and 'exe' is not an allowed extension; the message lists the
		// allowed ones in their order.
		for (String[] c : new String[][] { { "12345678901", "a.txt", "File is too big" },
				{ "x", "a.exe", "File type 'exe' not permitted. Valid types are [txt, png]" } }) {
			try {
				fm.store(c[0].getBytes(), c[1]);
				fail(c[1]);
			} catch (IOException e) {
				assertEquals(c[2], e.getMessage());
			}
		}
		// Neither refused store leaves a file behind.
		assertEquals(0, tmp.getRoot().list().length);
	}
}
