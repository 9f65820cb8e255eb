/*
 * Unit tests for CommonWeb's URL, query-string, HTML-text and redirect helpers, each comparing a
 * returned value with a literal. Two kinds of fake request are used. For toFullString, a wrapper
 * overrides two getters that read mutable holders, so the test can change the query and URL
 * between calls. For sendRedirect, Mockito mocks are stubbed from a parsed URL, and the redirect
 * target is checked with verify.
 */
package common.web;

import common.Tiny;
import common.exception.NonFatalErrorException;

import tiny.Strings;
import tiny.string.HtmlString;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import junit.framework.TestCase;

import org.apache.commons.lang3.mutable.MutableObject;
import org.mockito.Mockito;

import tiny.Empty;
import tiny.Parse;
import tiny.test.Leaks;

@Leaks(threads = Leaks.LeakingThreadType.FUBAR)
public class CommonWebTest extends TestCase {

    public void testSuperDomains() {
        // Covers a host with a scheme and three labels, a bare two-label host, and a host with a
        // port but no scheme. Ports, paths and fragments are ignored, as the last case shows.
        assertEquals(".acme.example", CommonWeb.getSuperDomain("http://portal.acme.example"));
        assertEquals("acme.example", CommonWeb.getSuperDomain("acme.example"));
        assertEquals("localhost", CommonWeb.getSuperDomain("localhost:8080"));
        assertEquals(".b.c.d.com", CommonWeb.getSuperDomain("http://a.b.c.d.com:42/d#f"));
    }

    public void testParseURI() {
        assertNotNull(CommonWeb.parseURLOrNull("http://localhost/")); // valid
        // The malformed string fails java.net.URL parsing, so the lenient variant returns null
        // while the strict one below throws.
        assertNull(CommonWeb.parseURLOrNull("h#ttp:#@@$$localhost/")); // invalid

        assertNotNull(CommonWeb.parseURLOrFail("http://localhost/")); // valid
        try {
            CommonWeb.parseURLOrFail("h#ttp:#@@$$localhost/"); // invalid
            fail("parseURLOrFail didn't fail");
        } catch (final NonFatalErrorException e) {
            // The message is the fixed prefix followed by the raw input.
            assertEquals("Value must be a valid URL: h#ttp:#@@$$localhost/", e.getMessage());
        }

        assertFalse(CommonWeb.isValidURL("http#/localhost"));
        // The first argument is used as the port when the host string has none, and an explicit
        // ":42000" overrides the 80 given.
        assertEquals(42000, Parse.parseHost(42000, "localhost").getPort());
        assertEquals(42000, Parse.parseHost(80, "localhost:42000").getPort());
    }

    public void testToCanonicalURI() throws URISyntaxException {
        assertEquals(new URI("http://example.com/"), CommonWeb.toCanonicalURI(new URI("http://example.com")));
        assertEquals(new URI("http://example.com/foo"), CommonWeb.toCanonicalURI(new URI("http://example.com/foo")));
        // A URI with a port and a query but no path gets "/" put before the "?".
        assertEquals(new URI("https://example.com:8080/?foo"), CommonWeb.toCanonicalURI(new URI("https://example.com:8080?foo")));
        assertEquals(new URI("http://example.com/bar?foo"), CommonWeb.toCanonicalURI(new URI("http://example.com/bar?foo")));
    }

    public void testAddQueryParams() {
        final Map<String, String> params = Empty.hashMap();
        // An empty map leaves the URL unchanged even when it already has a query.
        assertEquals("/mytest", CommonWeb.addQueryParams("/mytest", params));
        assertEquals("/mytest?v1=1", CommonWeb.addQueryParams("/mytest?v1=1", params));
        params.put("k1", "v=1");
        assertEquals("/mytest?k1=v%3D1", CommonWeb.addQueryParams("/mytest", params));
        assertEquals("/mytest?k=v&k1=v%3D1", CommonWeb.addQueryParams("/mytest?k=v", params));
    }

    public void testAddQueryMultiParams() {
        final Map<String, String[]> params = Empty.hashMap();
        assertEquals("/mytest", CommonWeb.addQueryMultiParams("/mytest", params));
        assertEquals("/mytest?v1=1", CommonWeb.addQueryMultiParams("/mytest?v1=1", params));
        params.put("k1", new String[] { "v=1", "v2" });
        // Each array element is written as its own pair under the repeated key, in array order.
        assertEquals("/mytest?k1=v%3D1&k1=v2", CommonWeb.addQueryMultiParams("/mytest", params));
        assertEquals("/mytest?k=v&k1=v%3D1&k1=v2", CommonWeb.addQueryMultiParams("/mytest?k=v", params));
    }

    private void assertLines(HtmlString html, String... lines) {
        // The expected text is the lines joined by CRLF plus a final CRLF, matching the "\r\n"
        // each helper appends.
        assertEquals(Strings.join("\r\n", lines) + "\r\n", html.asString());
    }

    public void testHtmlWithNewlinesAndParagaraphs() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 7000; i++)
            sb.append('\n');
        final HtmlString html = CommonWeb.htmlWithNewlinesAndParagraphs(sb.toString());
        // Splitting text made only of newlines yields no pieces, so no paragraph is produced.
        assertEquals("Only newlines should give empty string", "", html.asString());
        // One newline stays inside a paragraph as <br>, and the blank line starts a second
        // paragraph.
        assertLines(CommonWeb.htmlWithNewlinesAndParagraphs("line1\nline2\n\nline3"), "<p>line1<br>", "line2<br>", "</p>", "<p>line3<br>", "</p>");
    }

    public void testToFullString() {
        final MutableObject<String> qs = new MutableObject<String>("p1=v1");
        final MutableObject<StringBuffer> url = new MutableObject<StringBuffer>(new StringBuffer("base"));

        // Only getQueryString and getRequestURL are overridden. Every other call goes to the
        // wrapped object from Tiny.bomb.
        final HttpServletRequest mockReq = new HttpServletRequestWrapper(Tiny.bomb(HttpServletRequest.class, "not impl")) {
            @Override
            public String getQueryString() {
                return qs.getValue();
            }

            @Override
            public StringBuffer getRequestURL() {
                return url.getValue();
            }
        };
        assertEquals("base?p1=v1", CommonWeb.toFullString(mockReq));

        qs.setValue(null);
        // A fresh buffer is needed because toFullString appended "?p1=v1" to the earlier buffer,
        // so reusing it would not give "base".
        url.setValue(new StringBuffer("base"));
        assertEquals("base", CommonWeb.toFullString(mockReq));
    }

    public void testToURI() throws MalformedURLException {
        // Conversion keeps the string form as it is and adds no trailing slash.
        assertEquals("http://example.com", CommonWeb.toURI(new URL("http://example.com")).toString());
    }

    public void testRemoveParamsFromQueryString() {
        final String qs = "param1=val1&param2=val2&param3=val3";

        assertEquals(qs, CommonWeb.removeParamFromQueryString(qs));
        assertEquals("param2=val2&param3=val3", CommonWeb.removeParamFromQueryString(qs, "param1"));
        assertEquals("param2=val2", CommonWeb.removeParamFromQueryString(qs, "param1", "param3"));
        // Removing every pair leaves an empty string, not null.
        assertEquals("", CommonWeb.removeParamFromQueryString(qs, "param1", "param2", "param3"));
        assertEquals(qs, CommonWeb.removeParamFromQueryString(qs, "nonExistingParam"));
    }

    public void testSendRedirect() throws IOException, URISyntaxException {
        // Without x-forwarded-proto
        sendRedirectCheck("http://company.acme.example/company", "/company/", "http://company.acme.example/company/", null);
        sendRedirectCheck("http://portal.acme.example/company", "/company/", "http://portal.acme.example/company/", null);

        // With x-forwarded-proto
        sendRedirectCheck("http://portal.acme.example/company", "/company/", "https://portal.acme.example/company/", "https");
    }

    private void sendRedirectCheck(String requestUrl, String redirectTo, String expected, String externalProtocol) throws IOException,
            URISyntaxException {
        final HttpServletRequest request = Mockito.mock(HttpServletRequest.class);
        final HttpServletResponse response = Mockito.mock(HttpServletResponse.class);
        URL url = new URL(requestUrl);
        // Only path, query and fragment are kept, so the stubbed request URI is a bare path such
        // as "/company".
        URI uri = new URI(null, null, url.getPath(), url.getQuery(), url.getRef());
        Mockito.when(request.getRequestURI()).thenReturn(uri.toString());
        Mockito.when(request.getRequestURL()).thenReturn(new StringBuffer(requestUrl));
        Mockito.when(request.getScheme()).thenReturn(url.getProtocol());
        // Stubbing null means no proxy header, so the scheme falls back to request.getScheme.
        Mockito.when(request.getHeader("X-Forwarded-Proto")).thenReturn(externalProtocol);

        CommonWeb.sendRedirect(request, response, redirectTo);
        // Fails unless the response got exactly this absolute location once.
        Mockito.verify(response).sendRedirect(expected);
    }
}
