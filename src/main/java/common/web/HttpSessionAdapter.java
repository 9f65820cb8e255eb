/*
 * Implements HttpSession with empty answers: zero times and intervals, a null id, context and
 * session context, no attributes, and setters that discard their input. The deprecated value
 * methods call the attribute methods, so a subclass that overrides getAttribute,
 * getAttributeNames, setAttribute or removeAttribute changes both families at once.
 */
package common.web;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * An HttpSession that does nothing: no attributes, no id. Subclasses override what they need; the
 * deprecated value methods go to the attribute methods.
 */
@SuppressWarnings("deprecation")
public class HttpSessionAdapter implements HttpSession {
    @Override
    public long getCreationTime() {
        return 0;
    }

    @Override
    public String getId() {
        // The id is null, not an empty string, so callers that log or compare ids must allow for
        // null.
        return null;
    }

    @Override
    public long getLastAccessedTime() {
        return 0;
    }

    @Override
    public ServletContext getServletContext() {
        return null;
    }

    @Override
    public void setMaxInactiveInterval(int interval) {
    }

    @Override
    public int getMaxInactiveInterval() {
        return 0;
    }

    @Override
    public HttpSessionContext getSessionContext() {
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        return null;
    }

    @Override
    public Object getValue(String name) {
        return getAttribute(name);
    }

    @Override
    public Enumeration getAttributeNames() {
        return Collections.emptyEnumeration();
    }

    @Override
    public String[] getValueNames() {
        // Built from getAttributeNames, so an override there also shows up here. The raw
        // Enumeration makes Collections.list return a raw list, so the cast is needed.
        return (String[]) Collections.list(getAttributeNames()).toArray(new String[0]);
    }

    @Override
    public void setAttribute(String name, Object value) {
    }

    @Override
    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    @Override
    public void removeAttribute(String name) {
    }

    @Override
    public void removeValue(String name) {
        removeAttribute(name);
    }

    @Override
    public void invalidate() {
    }

    @Override
    public boolean isNew() {
        // Returns false, so the session always reports that it is not new.
        return false;
    }
}
