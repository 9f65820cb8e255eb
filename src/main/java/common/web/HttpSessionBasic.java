/*
 * Gives each session a generated id and keeps its attributes in a map. The session-changing
 * methods are synchronized, and so are the accessors. invalidate clears only the id, so afterwards
 * getId returns null while attributes stay readable.
 */
package common.web;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import tiny.Crypto;
import tiny.Empty;

/**
 * Simple implementation of an {@link javax.servlet.http.HttpSession}. Useful for testing or the
 * vanilla case where you just want methods to work.
 */
public class HttpSessionBasic extends HttpSessionAdapter {
    /**
     * Volatile so that getId, which is not synchronized, sees the null that invalidate writes.
     */
    private volatile String sessionId = Crypto.getOpaqueUniqueId();
    private final Map<String, Object> attributes;

    public HttpSessionBasic() {
        this(Empty.<String, Object> hashMap());
    }

    public HttpSessionBasic(Map<String, Object> attributes) {
        // The synchronized wrapper is a view over the given map, so attribute writes land in the
        // caller's map too. MockHttpServletRequest passes its session map here, so a test can read
        // back what was stored.
        this.attributes = Collections.synchronizedMap(attributes);
    }

    @Override
    public String getId() {
        return sessionId;
    }

    @Override
    public synchronized Object getAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public synchronized void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    @Override
    public synchronized void removeAttribute(String attr) {
        attributes.remove(attr);
    }

    @Override
    public synchronized Enumeration getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public synchronized void invalidate() {
        sessionId = null;
    }
}
