/*
 * Provides servlet-API doubles built with java.lang.reflect.Proxy, plus helpers that log on
 * through the enterprise SDK and prepare a delta store. A test fills the public fields of Req
 * (parameters, session attributes, request attributes, cookies) and then calls get. The returned
 * request and its session read those maps on every call, so later changes to the fields are still
 * seen. Resp records the written text, status, content type, redirect and cookies in public fields
 * for assertions. A method that a double does not handle falls to none.
 */
package com.torvevia.webutil.clientaction;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.Repository;
import com.torvevia.sdk.plugin.desktop.deltastore.IDeltaStore;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Test doubles: a servlet request (with its web session) and a response that keeps what is written;
 * and the log-on to the stand-in server loaded with src/test/resources/clientaction/data.json.
 */
public final class Web {
    private Web() {
    }

    /** Loads the client-action data into the stand-in server and logs ann on: her session's token. */
    public static String logon() throws SDKException {
        // The data is loaded again on every call before the logon; the serialized session returned
        // is the token that store turns back into a session.
        Repository.load("clientaction/data.json");
        return CrystalEnterprise.getSessionMgr().logon("ann", "pw").getSerializedSession();
    }

    /** The InfoStore of a session. */
    public static IInfoStore store(String token) throws SDKException {
        return (IInfoStore) CrystalEnterprise.getSessionMgr().getSession(token).getService("InfoStore");
    }

    /** A new delta store in the session folder, as the client-action models make one. */
    public static IDeltaStore newDeltaStore(IInfoStore store) throws SDKException {
        // Adding the DeltaStore plug-in info to a new collection yields a new object of that kind;
        // nothing here saves it, so the caller must save it after filling it.
        IDeltaStore ds = (IDeltaStore) store.newInfoObjectCollection()
                .add(store.getPluginMgr().getPluginInfo("CrystalEnterprise.DeltaStore"));
        ds.setParentID(store.getSessionFolderID());
        return ds;
    }

    /**
     * Default answer for unhandled proxy methods: boolean, int and long returns get false or zero,
     * because a proxy that returns null for a primitive return type throws NullPointerException
     * when the value is unboxed.
     */
    static Object none(Class<?> type) {
        if (type == boolean.class) return Boolean.FALSE;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        return null;
    }

    public static final class Req {
        /**
         * Insertion-ordered, so the built query string lists parameters in the order p added them;
         * calling p again with the same name replaces the earlier values.
         */
        public final Map<String, String[]> params = new LinkedHashMap<String, String[]>();
        public final Map<String, Object> session = new HashMap<String, Object>();
        public final Map<String, Object> attrs = new HashMap<String, Object>();
        public final List<Cookie> cookies = new ArrayList<Cookie>();
        /**
         * A non-null query is returned verbatim as the query string; otherwise one is built from
         * params, and only for GET.
         */
        public String method = "GET", contextPath = "/app", uri = "/app/pages/act.do", servletPath = "/pages/act.do", query;
        public Locale locale = Locale.GERMANY;

        /**
         * Values are stored as given; the first one is what getParameter answers.
         */
        public Req p(String name, String... values) {
            params.put(name, values);
            return this;
        }

        String queryString() throws Exception {
            // An explicit query wins; a non-GET request without one answers null, since its
            // parameters are treated as coming from the body.
            if (query != null || !"GET".equals(method)) return query;
            StringBuilder b = new StringBuilder();
            // Each value becomes its own name=value pair, with the value URL-encoded as UTF-8 and
            // the name left as is; e.g. p("pref", "a b") gives pref=a+b.
            for (Map.Entry<String, String[]> e : params.entrySet())
                for (String v : e.getValue())
                    b.append(b.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(URLEncoder.encode(v, "UTF-8"));
            // With no parameters the result is null rather than an empty string.
            return b.length() == 0 ? null : b.toString();
        }

        public HttpServletRequest get() {
            // Each get builds a new session proxy, but every one of them shares the session map,
            // so attributes outlive a single request object; getId is always web1.
            final HttpSession ses = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {HttpSession.class}, (p, m, a) -> {
                        switch (m.getName()) {
                            case "getAttribute": return session.get(a[0]);
                            case "setAttribute": session.put((String) a[0], a[1]); return null;
                            case "removeAttribute": session.remove(a[0]); return null;
                            case "getAttributeNames": return Collections.enumeration(new ArrayList<String>(session.keySet()));
                            case "getId": return "web1";
                            default: return none(m.getReturnType());
                        }
                    });
            return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {HttpServletRequest.class}, (p, m, a) -> {
                        switch (m.getName()) {
                            // getParameter gives the first value, or null when the name is absent;
                            // getParameterValues and getParameterMap expose the stored arrays and
                            // the live map itself.
                            case "getParameter": return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
                            case "getParameterValues": return params.get(a[0]);
                            case "getParameterNames": return Collections.enumeration(params.keySet());
                            case "getParameterMap": return params;
                            case "getMethod": return method;
                            case "getQueryString": return queryString();
                            // With no cookies the answer is null rather than an empty array,
                            // matching the servlet API for a request that carries none.
                            case "getCookies": return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]);
                            case "getSession": return ses;
                            case "getContextPath": return contextPath;
                            case "getRequestURI": return uri;
                            // The URL is built from uri alone on a fixed localhost host, so the
                            // query string is never part of it.
                            case "getRequestURL": return new StringBuffer("http://localhost" + uri);
                            case "getServletPath": return servletPath;
                            case "getLocale": return locale;
                            case "getScheme": return "http";
                            case "getAttribute": return attrs.get(a[0]);
                            case "setAttribute": attrs.put((String) a[0], a[1]); return null;
                            default: return none(m.getReturnType());
                        }
                    });
        }
    }

    public static final class Resp {
        /**
         * Collects everything printed through writer; text flushes the writer first so that
         * buffered output is included.
         */
        public final StringWriter body = new StringWriter();
        public final List<Cookie> cookies = new ArrayList<Cookie>();
        public int status = 200;
        public String contentType, redirect;
        private final PrintWriter writer = new PrintWriter(body);

        public String text() {
            writer.flush();
            return body.toString();
        }

        public HttpServletResponse get() {
            return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {HttpServletResponse.class}, (p, m, a) -> {
                        switch (m.getName()) {
                            case "getWriter": return writer;
                            // Flushing before emptying the StringWriter's buffer matters:
                            // otherwise text still pending in the PrintWriter would reappear after
                            // the reset.
                            case "resetBuffer": case "reset": writer.flush(); body.getBuffer().setLength(0); return null;
                            case "flushBuffer": writer.flush(); return null;
                            case "setContentType": contentType = (String) a[0]; return null;
                            // For sendError, as for setStatus, the first argument is the status
                            // code; the message passed to sendError is dropped.
                            case "setStatus": case "sendError": status = (Integer) a[0]; return null;
                            // A redirect records its target and sets the status to 302.
                            case "sendRedirect": redirect = (String) a[0]; status = 302; return null;
                            case "addCookie": cookies.add((Cookie) a[0]); return null;
                            // URLs pass through unchanged, so no session id is appended.
                            case "encodeURL": case "encodeRedirectURL": return a[0];
                            case "getCharacterEncoding": return "UTF-8";
                            default: return none(m.getReturnType());
                        }
                    });
        }
    }
}
