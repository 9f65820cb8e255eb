/*
 * Holds HTTP Basic credentials and converts between a user/password pair, its Base64 token and an
 * Authorization header. Instances come only from the static factories. Request and header parsing
 * strip "Basic " and decode the token, while fromUserPass encodes "user:password" as UTF-8 and
 * then Base64. Each instance keeps the token with its prefix and a prebuilt commons-httpclient
 * Header, so it can be sent again unchanged.
 */
package common.web;

import javax.servlet.http.HttpServletRequest;

import junit.framework.TestCase;

import org.apache.commons.httpclient.Header;

import tiny.Encoding;
import tiny.Utils;

/**
 * HTTP Basic Authentication credentials
 */
public class HttpBasicAuthentication {
    private final Header header;
    private final String auth;

    private final String user;
    private final String password;

    private HttpBasicAuthentication(String auth, String user, String password) {
        this.auth = "Basic " + auth;
        this.header = new Header("Authorization", this.auth);
        this.user = user;
        this.password = password;
    }

    /**
     * Extracts auth from HttpServlet request
     */
    public static HttpBasicAuthentication fromHttpServletRequest(HttpServletRequest req) {
        return fromAuthorizationHeader(Utils.coalesce(req.getHeader("Authorization"), req.getHeader("authorization")));
    }

    /**
     * Extracts basic auth from a Authorization header
     */
    public static HttpBasicAuthentication fromAuthorizationHeader(String authHeader) {
        // The prefix check is case-sensitive and needs exactly one space. Any other scheme or a
        // missing header gives null.
        if (authHeader == null || !authHeader.startsWith("Basic "))
            return null;

        return fromAuthString(authHeader.substring("Basic ".length()));
    }

    /**
     * Decodes b64 basic auth
     */
    public static HttpBasicAuthentication fromAuthString(String auth) {
        // The split limit of 2 lets the password contain colons: "max:a:b" gives user "max" and
        // password "a:b". A decoded string with no colon gives null.
        final String[] s = Encoding.fromUTF8Bytes(Encoding.base64Decode(auth)).split(":", 2);
        return (s.length < 2) ? null : new HttpBasicAuthentication(auth, s[0], s[1]);
    }

    /**
     * Creates authentication object from known user and password
     */
    public static HttpBasicAuthentication fromUserPass(String user, String password) {
        return new HttpBasicAuthentication(Encoding.base64Encode(Encoding.getUTF8Bytes(user + ":" + password)), user, password);
    }

    public Header getHeader() {
        return header;
    }

    public String getAuthString() {
        return auth;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public static class Test extends TestCase {
        /**
         * Round trip: encoding a pair and parsing the resulting "Basic " string returns the same
         * user and password.
         */
        public void testAuthorization() {
            final HttpBasicAuthentication authA = fromUserPass("max", "fisk");
            final HttpBasicAuthentication authB = fromAuthorizationHeader(authA.getAuthString());

            assertEquals(authB.getUser(), "max");
            assertEquals(authB.getPassword(), "fisk");
        }
    }

    @Override
    public String toString() {
        // The password is masked, so logging the object shows only, for example, "[max:****]".
        return "[" + user + ":****]";
    }
}
