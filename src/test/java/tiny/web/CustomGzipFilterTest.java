/*
 * Starts an embedded Jetty server on a free port, with CustomGzipFilter in front of a servlet that
 * answers every path with the same body. It requests a .html path and a .png path, both with gzip
 * accepted. It then compares the response headers and decoded bodies, so only the content type
 * chosen by the servlet differs between the two cases.
 */
package tiny.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

/** The gzip filter compresses text (telling caches it varies by encoding) but not images. */
public class CustomGzipFilterTest {
	/**
	 * A body of 2000 'x' characters: new char[2000] holds only NUL characters, and each one is
	 * replaced.
	 */
	private static final String BODY = new String(new char[2000]).replace('\0', 'x');

	public static class Files extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			// The content type is chosen from the path suffix and is the only thing that differs
			// between the two responses.
			res.setContentType(req.getPathInfo().endsWith(".png") ? "image/png" : "text/html");
			res.getWriter().print(BODY);
		}
	}

	@Test(timeout = 20000)
	public void textIsGzippedImagesAreNot() throws Exception {
		// Port 0 lets the OS pick a free port; the actual port is read back from the first
		// connector.
		Server server = new Server(0);
		Context ctx = new Context(server, "/");
		ctx.addFilter(CustomGzipFilter.class, "/*", Handler.DEFAULT);
		ctx.addServlet(new ServletHolder(new Files()), "/*");
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getConnectors()[0].getLocalPort() + "/";
			HttpURLConnection c = get(base + "page.html");
			assertEquals("gzip", c.getContentEncoding());
			assertEquals("Accept-Encoding", c.getHeaderField("Vary"));
			// HttpURLConnection does not decode gzip by itself, so the stream is unwrapped with
			// GZIPInputStream before comparing.
			assertEquals(BODY, read(new GZIPInputStream(c.getInputStream())));
			c = get(base + "logo.png");
			assertNull(c.getContentEncoding());
			assertEquals(BODY, read(c.getInputStream()));
		} finally {
			server.stop();
		}
	}

	private static HttpURLConnection get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Advertises gzip support the way a browser would; both requests send it, so the asserted
		// difference comes from the content type alone.
		c.setRequestProperty("Accept-Encoding", "gzip");
		return c;
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream i = in) {
			return IOUtils.toString(i, "UTF-8");
		}
	}
}
