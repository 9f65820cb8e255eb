/*
 * Builds fake HttpServletRequest objects for tests. An anonymous HttpServletRequestWrapper answers
 * parameter, header, attribute and session calls from maps. Any method not overridden goes to the
 * object Tiny.bomb returns.
 */
package common.web;

import common.Tiny;

import tiny.CollUtils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import tiny.Empty;

public class MockHttpServletRequest {
    /**
     * Return a fake {@link HttpServletRequest}. API from hell.
     */
    public static HttpServletRequest makeReq(final Map<String, String> params) {
        // Headers and session attributes start empty, with fresh maps on each call.
        return makeReq(params, new HashMap<String, String>(), new HashMap<String, Object>());
    }

    /**
     * Return a fake {@link HttpServletRequest}. API from hell.
     */
    public static HttpServletRequest makeReq(final Map<String, String> params,
            Map<String, String> headers, Map<String, Object> sessionMap) {
        // params is used as given, not copied, so later changes to the caller's map show through
        // getParameter and getParameterMap.
        final Map<String, String> paramMap = params;
        // Request attributes start empty for each request and are kept apart from the session map.
        final Map<String, Object> attribs = Empty.hashMap();
        final Map<String, String> headerMap = Empty.hashMap(headers);
        return new HttpServletRequestWrapper(Tiny.bomb(HttpServletRequest.class, "not impl")) {
            private HttpSession session;

            @Override
            @SuppressWarnings("unchecked")
            public Map getParameterMap() {
                // Each parameter becomes a one-element array, e.g. {q=abc} gives {q=[abc]}. A new
                // map is built on every call.
                Map<String, String[]> r = new HashMap();
                for (String key : paramMap.keySet()) {
                    r.put(key, new String[] { paramMap.get(key) });
                }
                return r;
            }
            @Override
            public String getMethod() {
                // Reports GET whatever parameters were given.
                return "GET";
            }
            @Override
            public Enumeration getHeaders(String key) {
                // headerMap holds one string per key, so a header yields at most that single
                // value.
                return Collections.enumeration(CollUtils.listWithNonNulls(headerMap.get(key)));
            }

            @Override
            public String getHeader(String key) {
                return headerMap.get(key);
            }

            @Override
            public String getParameter(String key) {
                return paramMap.get(key);
            }
            @Override
            public Object getAttribute(String key) {
                return attribs.get(key);
            }
            @Override
            public Enumeration getAttributeNames() {
                return Collections.enumeration(attribs.keySet());
            }
            @Override
            public void setAttribute(String key, Object o) {
                attribs.put(key, o);
            }
            @Override
            public HttpSession getSession() {
                return getSession(true);
            }
            @Override
            public synchronized HttpSession getSession(boolean create) {
                // The session is built on the first getSession() or getSession(true) and reused
                // after that. Calling getSession(false) before then returns null. The session
                // wraps sessionMap, so its attributes show up in the caller's map.
                if (create && session == null) {
                    session = new HttpSessionBasic(sessionMap);
                }
                return session;
            }
        };
    }


}
