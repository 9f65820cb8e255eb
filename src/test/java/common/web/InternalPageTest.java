/*
 * Maps a servlet extending ProtectedSpiderServlet to /internal in the embedded test host and
 * fetches it with HtmlUnit clients from the host's fixtures. The servlet echoes the HTML-escaped
 * User-Agent, so each client's identity shows in the body. Requests marked as coming from outside,
 * by the not-internal parameter or by a forwarded-for address, get the denial text instead of the
 * page.
 */
package common.web;

import com.gargoylesoftware.htmlunit.WebClient;

import common.express.InternalIPs;
import common.ws.TestHost;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * An internal-only Spider servlet answering with an HTML post action, hosted by the
 * embedded test host and read by the HtmlUnit web clients of its fixtures.
 */
public class InternalPageTest extends TestHost.CaseWithWebClient {

    public static class InternalServlet extends ProtectedSpiderServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            new HtmlPostAction("<html><body><p>Grüße to " + StringEscapeUtils.escapeHtml(req.getHeader("User-Agent"))
                    + "</p></body></html>").respond(res);
        }
    }

    public InternalPageTest() {
        th.addServlet(InternalServlet.class, "/internal");
    }

    private String get(WebClient wc, String path) throws IOException {
        return wc.getPage(url(path)).getWebResponse().getContentAsString();
    }

    public void testLocalClientsSeeThePage() throws Exception {
        assertEquals("<html><body><p>Grüße to " + WebClientFixture.IPHONE.getUserAgent() + "</p></body></html>",
                get(getWebClient(WebClientFixture.DeviceType.MOBILE, false), "/internal"));
        assertTrue(get(getWebClient(), "/internal").contains("Firefox"));
    }

    public void testOutsideClientsAreDenied() throws Exception {
        WebClient wc = getWebClient();
        assertTrue(get(wc, "/internal?" + InternalIPs.NOT_INTERNAL_PARAM + "=1").startsWith("Access to the requested resources has been denied"));
        // The header stays on this client for later requests, so the plain /internal request that
        // follows appears to come from that address.
        wc.addRequestHeader("X-Forwarded-For", "198.51.100.7");
        assertTrue(get(wc, "/internal").startsWith("Access to the requested resources has been denied"));
    }
}
