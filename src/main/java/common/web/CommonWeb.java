/*
 * Static helpers for servlet web code: building, parsing and comparing URLs and query strings,
 * reading the client address, scheme and headers from a request, redirecting, setting cookies,
 * decompressing request bodies and turning plain text into HTML fragments. The class keeps no
 * mutable state, so calls can come in any order. Several helpers build on each other:
 * getRequestURL and isSSL read the scheme through getScheme, which prefers the proxy header
 * X-Forwarded-Proto, and sendRedirect rebuilds relative locations from getRequestURL.
 * addQueryParams passes encoding to getQueryParams, which uses urlEscape.
 */
package common.web;

import common.Common;
import common.exception.NonFatalErrorException;

import tiny.Func;
import tiny.Funcs;
import tiny.string.HtmlString;
import tiny.string.JsString;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

import tiny.CollUtils;
import tiny.Empty;
import tiny.Predicate;
import tiny.Strings;

public class CommonWeb {
    /**
     * Each constant holds a full Content-Type header value with a UTF-8 charset, so any body sent
     * under one of them must be encoded as UTF-8.
     */
    public static enum ContentType {

        TEXT_HTML("text/html; charset=utf-8"),
        TEXT_PLAIN("text/plain; charset=utf-8"),
        TEXT_JAVASCRIPT("text/javascript; charset=utf-8"),
        APPLICATION_XML("application/xml; charset=utf-8"),
        APPLICATION_EXCEL("application/vnd.ms-excel; charset=utf-8"),
        TEXT_CSS("text/css; charset=utf-8");

        private final String ct;

        private ContentType(String ct) {
            this.ct = ct;
        }

        public String getContentType() {
            return ct;
        }

        public void setOnResponse(HttpServletResponse response) {
            response.setContentType(ct);
        }
    }

    /**
     * A valid HTML identifier starts with an alphabetical character, followed by word characters, '-', '.' or ':'.
     */
    private static final Pattern VALID_HTML_ID_PAT = Pattern.compile("[a-zA-Z][\\w\\-\\.:]*");

    /**
     * The match must cover the whole string: "div-1.a:b" passes, while "1div" and "" fail because
     * the first character must be a letter.
     */
    public static boolean isValidHtmlIdentifier(String s) {
        return VALID_HTML_ID_PAT.matcher(s).matches();
    }

    /**
     * Percent-encodes the string, using UTF-8 for reserved characters.
     */
    public static String urlEscape(String string) {
        try {
            // URLEncoder uses form encoding, so a space becomes "+" and "=" becomes "%3D", as the
            // query tests expect.
            return URLEncoder.encode(string, "utf-8");
        } catch (final UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java platform must support, so this branch is treated as
            // unreachable.
            throw new AssertionError(ex);
        }
    }

    public static String urlUnescape(String string) {
        try {
            // URLDecoder turns "+" back into a space, which matches urlEscape's output; a
            // malformed percent sequence throws IllegalArgumentException.
            return URLDecoder.decode(string, "utf-8");
        } catch (final UnsupportedEncodingException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Compares the path names of two URLs. This comparator will not work with null values.
     */
    public static final Comparator<URL> URL_COMPARATOR = new Comparator<URL>() {
        // Only the path strings are compared, so URLs on different hosts or with different queries
        // but the same path compare as 0.
        @Override
        public int compare(URL u1, URL u2) {
            return u1.getPath().compareTo(u2.getPath());
        }
    };

    /**
     * The checked exception is rethrown unchecked so callers with a URI that is known to be
     * absolute need no try block.
     */
    public static final URL toURL(URI uri) {
        try {
            return uri.toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static final URI toURI(URL url) {
        try {
            // A null URL passes through as null instead of throwing.
            return url == null ? null : url.toURI();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Cannot convert to URL: " + url, e);
        }
    }

    /**
     * Checks if input is a well-formed URL
     */
    public static boolean isValidURL(String url) {
        // Validity here means only that java.net.URL accepts the string, which requires a known
        // protocol.
        try {
            new URL(url);
            return true;
        } catch (final MalformedURLException e) {
            return false;
        }
    }

    public static URI parseURLOrFail(final String t) throws NonFatalErrorException {
        final URI result = parseURLOrNull(t);
        if (result == null)
            throw new NonFatalErrorException("Value must be a valid URL: " + t);
        return result;
    }

    public static URI parseURLOrNull(final String url) {
        // Both parsers must accept the string: the URL check rejects unknown or missing protocols,
        // such as "http#/localhost", and the URI constructor rejects illegal characters.
        if (!isValidURL(url))
            return null;

        try {
            return new URI(url);
        } catch (final URISyntaxException e) {
            return null;
        }
    }

    /**
     * Constructs a URL from a base URL and a string. The string may be absolute or relative to the base.
     * 
     * @param base The base URL, or null if the string is an absolute URL.
     * @param string The string part
     * @return The constructed URL.
     * @throws RuntimeException If creating the URL fails.
     */
    public static URL makeURL(URL base, String string) {
        try {
            return base == null ? new URL(string) : new URL(base, string);
        } catch (final MalformedURLException e) {
            throw new RuntimeException("Invalid URL: '" + base + "' + '" + string + "'");
        }
    }

    /**
     * Returns the super domain of the {@code url} (may include protocol).
     */
    public static String getSuperDomain(String url) {
        try {
            if (!url.contains("://")) {
                url = "http://" + url;
            }
            final String host = new URI(url).getHost();
            // Hosts with one or two labels come back unchanged, for example "acme.example" or
            // "localhost".
            if (host.split("\\.").length <= 2) { // FIXME: only works for .com, .tv etc, not .co.jp
                return host;
            } else {
                // Longer hosts lose their first label and gain a leading dot: "a.b.c.d.com"
                // becomes ".b.c.d.com", the domain form that setCookieOnSuperDomain puts on
                // cookies.
                return "." + host.split("\\.", 2)[1];
            }
        } catch (final URISyntaxException e) {
            throw new RuntimeException("Invalid URL: '" + url + "'");
        }
    }

    /**
     * Sets the path to "/", if the given URI does not contain a path.
     */
    public static URI toCanonicalURI(URI url) {
        try {
            String path = url.getPath();
            if (StringUtils.isEmpty(path))
                path = "/";
            return new URI(url.getScheme(), url.getUserInfo(), url.getHost(), url.getPort(), path, url.getQuery(), url.getFragment());
        } catch (final URISyntaxException e) {
            throw new RuntimeException("Invalid URL: '" + url + "'", e);
        }
    }

    /**
     * Helper method to print the request parameters.
     * 
     * @param sb the {@code StringBuilder} to which the output shall be appended.
     * @param request the HTTP servlet request object.
     * @param limit the length to which the values shall be limited, or {@code null} for no limit
     */
    public static void logRequestParameters(StringBuilder sb, HttpServletRequest request, final Integer limit) {
        // A null builder means logging is off, and the request is not read.
        if (sb == null)
            return;
        sb.append(" {");
        Map<String, String[]> parameterMap = Common.uncheckedCast(request.getParameterMap());
        for (final Map.Entry<String, String[]> e : parameterMap.entrySet()) {
            sb.append(" ");
            sb.append(e.getKey()).append("=");
            // Output is " {" then " key=values" for each parameter and then " }". Values longer
            // than the limit are shortened by Strings.maxForDisplay, and a null limit leaves them
            // whole.
            List<String> values = Arrays.asList(e.getValue());
            if (limit != null)
                values = Funcs.map(values, new Func<String, String>() {
                    public String call(String str) {
                        return Strings.maxForDisplay(str, limit);
                    }
                });
            sb.append(Strings.unwrap(values.toString()));
        }
        sb.append(" }");
    }

    /**
     * Helper method to print the request parameters.
     * 
     * @param sb the {@code StringBuilder} to which the output shall be appended.
     * @param request the HTTP servlet request object.
     */
    public static void logRequestParameters(StringBuilder sb, HttpServletRequest request) {
        // Uses a default limit of 100 characters per value.
        logRequestParameters(sb, request, 100);
    }

    public static String getRealRemoteIP(HttpServletRequest request) {
        final List<String> xff = getForwardedFor(request);
        return xff.isEmpty() ? request.getRemoteAddr() : CollUtils.last(xff);
    }

    @SuppressWarnings("unchecked")
    public static List<String> getForwardedFor(HttpServletRequest request) {
        final Enumeration<String> xff = Common.uncheckedCast(request.getHeaders("X-Forwarded-For"));
        // The container may return null for getHeaders, which gives an empty list. Otherwise each
        // header occurrence is split on commas, and the pieces are flattened in order so repeated
        // headers and comma lists combine.
        return xff == null ? Collections.<String> emptyList() : CollUtils.flatten(Funcs.map(Collections.list(xff),
                new Func<String, List<String>>() {
                    public List<String> call(String forwardedfor) {
                        return Strings.split(forwardedfor, ",", true);
                    }
                }));
    }

    public static String getReferer(HttpServletRequest request) {
        return request.getHeader("Referer");
    }

    public static String getUserAgent(HttpServletRequest request) {
        return request.getHeader("User-Agent");
    }

    public static String getScheme(HttpServletRequest request) {
        String scheme = request.getHeader("X-Forwarded-Proto");
        // A scheme reported by a proxy takes precedence over the scheme of the connection to this
        // server.
        return scheme != null ? scheme : request.getScheme();
    }

    public static String addQueryParams(String url, Map<String, String> queryParams) {
        // An empty map returns the URL untouched, so no bare "?" is added even when the URL
        // already has a query.
        if (queryParams.isEmpty())
            return url;

        // "&" is used when a query already exists: "/mytest?k=v" with {k1: "v=1"} gives
        // "/mytest?k=v&k1=v%3D1".
        return url + (url.contains("?") ? "&" : "?") + getQueryParams(queryParams);
    }

    public static String addQueryMultiParams(String url, Map<String, String[]> queryParams) {
        if (queryParams.isEmpty())
            return url;

        return url + (url.contains("?") ? "&" : "?") + getQueryMultiParams(queryParams);
    }

    public static String getQueryMultiParams(Map<String, String[]> queryParams) {
        List<String> escapedParams = Empty.list();
        for (Map.Entry<String, String[]> me : queryParams.entrySet()) {
            // Each array element becomes its own pair with the key repeated: {k1: ["v=1", "v2"]}
            // gives "k1=v%3D1&k1=v2", and an empty array adds nothing.
            for (String paramValue : me.getValue()) {
                escapedParams.add(urlEscape(me.getKey()) + "=" + urlEscape(paramValue));
            }
        }
        return Strings.joinObjects("&", escapedParams);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String[]> getParameterMap(HttpServletRequest request) {
        // A null request yields an empty immutable map instead of throwing.
        if (request == null)
            return Collections.emptyMap();
        return Common.uncheckedCast(request.getParameterMap());
    }

    public static String getQueryParams(Map<String, String> queryParams) {
        // Escaped pairs go into a hash map, so the order of pairs in the output follows hash order
        // rather than the caller's map order.
        Map<String, String> escapedParams = Empty.hashMap();
        for (Map.Entry<String, String> me : queryParams.entrySet()) {
            escapedParams.put(urlEscape(me.getKey()), urlEscape(me.getValue()));
        }
        return Strings.joinObjects("&", Common.mapToList(escapedParams, "="));
    }

    /**
     * Removes all occurrences of the param names <code>paramNames</code> from <code>queryString</code>.
     * 
     * @param queryString The query string
     * @param paramNames The param names
     * @return The query string without occurrences of <code>paramNames</code>
     */
    public static String removeParamFromQueryString(String queryString, String... paramNames) {
        // A null query string returns null. With no names given, every pair is kept and the string
        // is rejoined unchanged.
        if (queryString == null)
            return null;

        final StringBuilder sb = Empty.sb();
        String sep = "";
        final List<String> namesList = Arrays.asList(paramNames);
        for (final String param : queryString.split("&")) {
            boolean matchesAny = CollUtils.acceptsAny(namesList, new Predicate<String>() {
                public boolean accept(String paramName) {
                    // A pair matches either as a bare flag equal to the name or as "name=...", so
                    // removing "param1" leaves "param10=x" in place.
                    return param.startsWith(paramName + "=") || param.equals(paramName);
                }
            });
            if (matchesAny)
                continue;
            // sep is empty until the first pair is kept, so removing leading pairs leaves no
            // leading "&": removing param1 from "param1=val1&param2=val2" gives "param2=val2".
            sb.append(sep).append(param);
            sep = "&";
        }
        return sb.toString();
    }

    public static void addContentDispositionAttachmentHeader(HttpServletResponse res, String filename) {
        // Quotes, slashes and backslashes are rejected so the name cannot end the quoted header
        // value early or carry a directory path.
        checkIllegal(filename, "\"");
        checkIllegal(filename, "/");
        checkIllegal(filename, "\\");
        res.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", filename));
    }

    private static void checkIllegal(String string, String illegal) {
        if (string.contains(illegal))
            throw new IllegalArgumentException("String " + string + " contains illegal sequence " + illegal);
    }

    public static String updateProtocol(String url, String protocol) {
        int start = url.indexOf("://");
        return protocol + url.substring(start);
    }

    public static InputStream uncompressedStream(String contentEncoding, InputStream inputStream) throws IOException {
        // Matching is case-insensitive. A null encoding or any other value, such as "identity",
        // returns the stream unchanged.
        if (contentEncoding != null) {
            if (contentEncoding.equalsIgnoreCase("gzip")) {
                // The GZIPInputStream constructor reads the gzip header at once, so a bad header
                // surfaces as an IOException here.
                return new GZIPInputStream(inputStream);
            } else if (contentEncoding.equalsIgnoreCase("deflate")) {
                // A default Inflater expects zlib-wrapped deflate data.
                return new InflaterInputStream(inputStream, new Inflater());
            }
        }
        return inputStream;
    }

    public static HtmlString htmlWithNewlines(String text) {
        // Splits on LF or CRLF and appends "<br>\r\n" to every line, including the last.
        // String.split drops trailing empty pieces, so "a\n" yields a single line.
        return HtmlString.cat(Funcs.mapArray(text.split("\r?\n"), HtmlString.class, new Func<String, HtmlString>() {
            public HtmlString call(String s) {
                return HtmlString.format("%s<br>\r\n", s);
            }
        }));
    }

    public static HtmlString htmlWithNewlinesAndParagraphs(String text) {
        // CRLF is turned into LF first so a blank line between CRLF endings still counts as a
        // paragraph break. A run of two or more newlines starts a new <p>, and single newlines
        // inside it become <br>.
        return HtmlString.cat(Funcs.mapArray(text.replaceAll("\r\n", "\n").split("\n\n+"), HtmlString.class, new Func<String, HtmlString>() {
            public HtmlString call(String text) {
                return HtmlString.format("<p>%s</p>\r\n", htmlWithNewlines(text));
            }
        }));
    }

    public static HtmlString createLink(String url, String name) {
        return HtmlString.format("<a href=\"%s\">%s</a>", url, name);
    }

    public static String toFullString(HttpServletRequest req) {
        // The servlet request URL excludes the query string, so "?" and the query are appended
        // only when the query is non-empty.
        StringBuffer result = req.getRequestURL();
        String qs = req.getQueryString();
        if (!StringUtils.isEmpty(qs))
            result.append("?").append(qs);
        return result.toString();
    }

    public static boolean isSSL(HttpServletRequest request) {
        // Secure if the container says so or if the proxy header is exactly "https". The
        // comparison is case-sensitive.
        if (!request.isSecure() && !"https".equals(getScheme(request)))
            return false;
        return true;
    }

    /**
     * Request URL string with real scheme (e.g. https)
     */
    public static String getRequestURL(HttpServletRequest request) {
        String url = request.getRequestURL().toString();
        String prefix = url.substring(url.indexOf("://"));
        String scheme = getScheme(request);
        return scheme + prefix;
    }

    /**
     * Wrapper for HttpServletResponse.sendRedirect that supports relative locations using the request's proper url
     */
    public static void sendRedirect(HttpServletRequest request, HttpServletResponse response, String location) throws IOException {
        URI uri;
        try {
            uri = new URI(location);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Failed to parse " + location, e);
        }
        // A location with a scheme is passed on unchanged. Otherwise the prefix is the request URL
        // up to its path, which is scheme, host and port.
        if (uri.getScheme() == null) {
            String url = getRequestURL(request);
            String prefix = url.substring(0, url.lastIndexOf(request.getRequestURI()));
            // A missing leading slash is added, so "x" resolves to prefix + "/x" at the server
            // root, not relative to the current path.
            String slash = location.startsWith("/") ? "" : "/";
            location = prefix + slash + uri;
        }
        response.sendRedirect(location);
    }

    /**
     * Checks whether the request has a cookie with the given name.
     */
    public static boolean hasCookie(HttpServletRequest request, String cookieName) {
        // getCookies returns null when the request carries no cookies. Names are compared
        // case-sensitively.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (cookieName.equals(c.getName())) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    public static void setCookieOnSuperDomain(HttpServletRequest req, HttpServletResponse res, Cookie c) {
        // For "localhost" no domain is set, so the cookie stays host-only. Otherwise
        // "portal.acme.example" gives the domain ".acme.example", which covers its sibling
        // subdomains. The passed cookie object itself is modified.
        if (!"localhost".equals(req.getServerName()))
            c.setDomain(CommonWeb.getSuperDomain(req.getServerName()));
        res.addCookie(c);
    }

    public static HtmlString toJson(Object o) {
        return JsString.forObject(o).inScript();
    }

}
