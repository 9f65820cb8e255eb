/*
 * Starts one local engine for the class and fetches /admin pages over HTTP from the same machine.
 * It checks the command form, the appStatus report as text and as JSON, the status answer and a
 * thread dump. A second test calls the servlet directly, with a request from a non-local address
 * and a response that supplies only a writer, and expects a refusal without details.
 */
package wellavik.web;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.Gson;

import common.Tiny;
import common.web.MockHttpServletRequest;
import wellavik.pub.test.LocalTestWellavik;

public class AdminServletTest {
	private static LocalTestWellavik wellavik;

	@BeforeClass
	public static void up() throws Exception {
		wellavik = LocalTestWellavik.make();
		wellavik.up();
	}

	@AfterClass
	public static void down() throws Exception {
		wellavik.down();
	}

	private static String get(String query) throws Exception {
		// A path starting with / replaces any path in the base URL when the two are resolved.
		return IOUtils.toString(new URL(wellavik.baseUrl(), "/admin" + query), StandardCharsets.UTF_8);
	}

	@Test
	public void testCommandsFromLocalhost() throws Exception {
		String page = get("");
		for (String cmd : new String[] { "appStatus", "status", "threads" })
			Assert.assertTrue(page, page.contains("name=\"cmd\" value=\"" + cmd + "\""));
		Assert.assertTrue(page, page.contains("name=\"categories\""));

		String text = get("?cmd=appStatus");
		Assert.assertTrue(text, text.contains("test=MemoryUsage") && text.contains("pool=OLD_GEN") && text.contains("test=JvmStats"));
		// Adding the json parameter, even without a value, makes the same command answer with a
		// JSON map.
		Map<?, ?> json = new Gson().fromJson(get("?cmd=appStatus&json"), Map.class);
		Assert.assertTrue(json.toString(), json.containsKey("overallStatus") && json.containsKey("MemoryUsage") && json.containsKey("JvmStats"));
		Assert.assertEquals("ready", get("?cmd=status").trim());

		// this thread waits for the answer, so the dump shows it
		String threads = get("?cmd=threads");
		// The dump must show this thread's name in bold and contain frame text with .java#.
		Assert.assertTrue(threads, threads.contains("<b>" + Thread.currentThread().getName() + "</b>") && threads.contains(".java#"));
	}

	@Test
	public void testOutsideAddressRefused() throws Exception {
		HttpServletRequest req = new HttpServletRequestWrapper(MockHttpServletRequest.makeReq(Collections.singletonMap("cmd", "threads"))) {
			@Override
			public String getRemoteAddr() {
				// An address outside the local machine, which the servlet must refuse.
				return "203.0.113.1";
			}
		};
		final StringWriter out = new StringWriter();
		// Only getWriter is overridden, so the refusal text has to be written through it.
		HttpServletResponse res = new HttpServletResponseWrapper(Tiny.dead(HttpServletResponse.class)) {
			private final PrintWriter writer = new PrintWriter(out, true);

			@Override
			public PrintWriter getWriter() {
				return writer;
			}
		};
		new AdminServlet().service(req, res);
		Assert.assertTrue(out.toString(), out.toString().startsWith("You can't.") && !out.toString().contains("<details"));
	}
}
