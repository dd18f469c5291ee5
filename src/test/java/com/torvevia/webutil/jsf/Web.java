/*
 * Simulates one browser for JSF tests. Each request call builds a fresh FacesContext from the
 * jsf-impl classes over proxied request, response and session objects, while the session map and
 * cookies persist on the instance between calls. Every double comes from proxy: attributes live in
 * its map under keys prefixed with "@", and any other method is answered by name with a stored
 * value or a stored Answer. The servlet context and its application attributes are static and
 * shared by all instances, and start and stop clear them around a test class. Static helpers log
 * on through the enterprise SDK, query stored objects, collect faces messages and build a delta
 * store holding an action sequence.
 */
package com.torvevia.webutil.jsf;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.faces.FactoryFinder;
import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.Repository;
import com.sun.faces.application.StateManagerImpl;
import com.torvevia.sdk.plugin.desktop.deltastore.IDeltaStore;
import com.torvevia.webutil.clientaction.ActionSequence;
import com.sun.faces.application.ViewHandlerImpl;
import com.sun.faces.context.ExternalContextImpl;
import com.sun.faces.context.FacesContextImpl;
import com.sun.faces.lifecycle.LifecycleImpl;

/**
 * Test fixture: one browser of a web app under context path /app. Each request gets the real JSF 1.2
 * FacesContext (jsf-impl) over servlet request, response and session test doubles; the session is
 * kept between requests.
 */
public class Web {
    /**
     * Application-scope attributes behind SERVLET_CONTEXT; because they are static, every instance
     * and every FacesContext in a test class shares them until start or stop clears them.
     */
    private static final Map<String, Object> APP = new HashMap<String, Object>();
    private static final ServletContext SERVLET_CONTEXT = (ServletContext) proxy(ServletContext.class, APP);

    /**
     * Backs this browser's HttpSession; each request makes a new proxy over this map, so
     * attributes survive from one request to the next.
     */
    private final Map<String, Object> session = new HashMap<String, Object>();
    /**
     * Parameters sent with every request; a per-call parameter with the same name replaces the
     * fixed one, since both go into the same map.
     */
    private final Map<String, String> fixed = new LinkedHashMap<String, String>();
    /**
     * Replaced at the start of each request, so body reports only the last one.
     */
    private StringWriter body;
    /** The cookies the browser sends. */
    public javax.servlet.http.Cookie[] cookies;
    /** What the last request included or was redirected to (RequestDispatcher.include, sendRedirect). */
    public String included;

    /** Loads src/test/resources/jsf/data.json into the stand-in server and readies JSF; for @BeforeClass. */
    public static void start() {
        Repository.load("jsf/data.json");
        // Releasing first drops any factories left from an earlier class, so that the two
        // setFactory calls below take effect.
        FactoryFinder.releaseFactories();
        APP.clear();
        FactoryFinder.setFactory(FactoryFinder.APPLICATION_FACTORY, "com.sun.faces.application.ApplicationFactoryImpl");
        FactoryFinder.setFactory(FactoryFinder.RENDER_KIT_FACTORY, "com.sun.faces.renderkit.RenderKitFactoryImpl");
    }

    /** Leaves no JSF factories behind; for @AfterClass. */
    public static void stop() {
        // The current context is released before the factories, so the thread keeps no context
        // tied to discarded factories.
        if (FacesContext.getCurrentInstance() != null) FacesContext.getCurrentInstance().release();
        FactoryFinder.releaseFactories();
        APP.clear();
    }

    /** Logs the user on: the session's token. */
    public static String logon(String user, String password) throws SDKException {
        return CrystalEnterprise.getSessionMgr().logon(user, password).getSerializedSession();
    }

    /** The InfoStore of a session. */
    public static IInfoStore store(String token) throws SDKException {
        return com.torvevia.webutil.clientaction.Web.store(token);
    }

    /** A browser of ann's, logged on for the client-action kind "Demo". */
    public static Web ann() throws SDKException {
        // The fixed parameters are the session token under ses and the client-action kind under
        // appKind, sent with every request.
        return new Web("ses", logon("ann", "pw"), "appKind", "Demo");
    }

    /** The Administrator's InfoStore. */
    public static IInfoStore admin() throws SDKException { return store(logon("Administrator", "secret")); }

    /** An object as stored now. */
    public static IInfoObject stored(int id) throws SDKException {
        // Each call logs on again as the administrator and reads the object by SI_ID across both
        // info-object tables, taking the first result.
        return (IInfoObject) admin().query("SELECT * FROM CI_INFOOBJECTS, CI_SYSTEMOBJECTS WHERE SI_ID = " + id).get(0);
    }

    /** The texts of the faces messages of the request. */
    public static String messages(FacesContext fc) {
        StringBuilder b = new StringBuilder();
        // Summaries are joined with no separator, so "A" and "B" give "AB"; detail texts are left
        // out.
        for (Iterator<?> i = fc.getMessages(); i.hasNext();) b.append(((FacesMessage) i.next()).getSummary());
        return b.toString();
    }

    /** A delta store holding the action set 63's sequence, as the set's own page makes it before opening a member. */
    public static String setDeltaStore(Web web, int... objIds) throws SDKException {
        // Uses the token the browser was built with under ses, so the browser must have been given
        // one.
        IInfoStore store = store(web.fixed.get("ses"));
        ActionSequence seq = new ActionSequence(63, "multipage", "Demo", store, objIds, Locale.ENGLISH);
        IDeltaStore ds = com.torvevia.webutil.clientaction.Web.newDeltaStore(store);
        // The sequence writes itself into the delta store, which is then saved; its ID is returned
        // as a string, the form a request parameter takes.
        seq.store(ds, store);
        ds.save();
        return String.valueOf(ds.getID());
    }

    /** A browser whose every request carries these parameters, e.g. "ses", token, "appKind", "x". */
    public Web(String... fixedParams) {
        // Arguments come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < fixedParams.length; i += 2) fixed.put(fixedParams[i], fixedParams[i + 1]);
    }

    public FacesContext get(String uri, String... params) { return request("GET", uri, params); }

    public FacesContext post(String uri, String... params) { return request("POST", uri, params); }

    /** Starts a request to "/app" + uri (e.g. "/jsp/page.faces") with its own FacesContext and view root. */
    public FacesContext request(String method, String uri, String... params) {
        // The linked map puts the fixed parameters first and then the call's own in order, which
        // also fixes the order of the query string.
        final Map<String, String[]> map = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, String> e : fixed.entrySet()) map.put(e.getKey(), new String[] {e.getValue()});
        // A name that is already fixed is overwritten in place, keeping its original position in
        // the map.
        for (int i = 0; i < params.length; i += 2) map.put(params[i], new String[] {params[i + 1]});
        body = new StringWriter();
        // Cleared so that included reflects only this request's include or redirect.
        included = null;
        Map<String, Object> rq = new HashMap<String, Object>();
        rq.put("getMethod", method);
        rq.put("getRequestURI", "/app" + uri);
        rq.put("getContextPath", "/app");
        rq.put("getServletPath", uri);
        rq.put("getLocale", Locale.GERMANY);
        // getLocales must return an Enumeration, which can be walked only once, so an Answer
        // builds a new one on each call.
        rq.put("getLocales", new Answer() {
            public Object answer(Object[] a) { return new Vector<Locale>(Collections.singleton(Locale.GERMANY)).elements(); }
        });
        rq.put("getParameterMap", map);
        StringBuilder query = new StringBuilder();
        // Only the first value of each parameter goes in, and values are not URL-encoded; e.g.
        // ses=t and appKind=Demo give ses=t&appKind=Demo.
        for (Map.Entry<String, String[]> e : map.entrySet()) query.append(query.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue()[0]);
        rq.put("getQueryString", query.toString());
        // Without cookies there is no getCookies entry, so the proxy's fallback answers null.
        if (cookies != null) rq.put("getCookies", cookies);
        rq.put("getSession", proxy(HttpSession.class, session));
        // Each dispatcher remembers its path, and only its include method records it; other
        // dispatcher methods fall to the proxy defaults.
        rq.put("getRequestDispatcher", new Answer() {
            public Object answer(Object[] a) {
                final String path = (String) a[0];
                return proxy(RequestDispatcher.class, Collections.<String, Object>singletonMap("include", new Answer() {
                    public Object answer(Object[] b) { included = path; return null; }
                }));
            }
        });
        Map<String, Object> rs = new HashMap<String, Object>();
        rs.put("getWriter", new PrintWriter(body));
        // A redirect target is recorded in included as well, so a test reads one field for either
        // outcome.
        rs.put("sendRedirect", new Answer() {
            public Object answer(Object[] a) { included = (String) a[0]; return null; }
        });
        rs.put("encodeURL", new Answer() {
            public Object answer(Object[] a) { return a[0]; }
        });
        // Any previous FacesContext is released first; FacesContextImpl's constructor then makes
        // the new context current for the thread, which request() relies on.
        if (FacesContext.getCurrentInstance() != null) FacesContext.getCurrentInstance().release();
        FacesContext fc = new FacesContextImpl(new ExternalContextImpl(SERVLET_CONTEXT,
                (HttpServletRequest) proxy(HttpServletRequest.class, rq),
                (HttpServletResponse) proxy(HttpServletResponse.class, rs)), new LifecycleImpl());
        Application app = fc.getApplication();
        // The view handler, state manager and root component type are installed only when the
        // application has no view handler yet.
        if (app.getViewHandler() == null) {
            app.setViewHandler(new ViewHandlerImpl());
            app.setStateManager(new StateManagerImpl());
            app.addComponent(UIViewRoot.COMPONENT_TYPE, UIViewRoot.class.getName());
        }
        // The view id swaps .faces for .jsp, so /jsp/page.faces gets a view root for
        // /jsp/page.jsp; nothing is rendered, and the caller runs its own code against the
        // returned context.
        fc.setViewRoot(app.getViewHandler().createView(fc, uri.replace(".faces", ".jsp")));
        return fc;
    }

    /** The text the last request wrote to its response. */
    public String body() { return body.toString(); }

    public HttpServletRequest request() {
        // Returns the request of the thread's current FacesContext, that is, of the latest request
        // call on this thread.
        return (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
    }

    /** An attribute of the web session. */
    public Object session(String name) { return session.get("@" + name); }

    /** A computed answer of a test double's method. */
    interface Answer { Object answer(Object[] args); }

    /** A test double of an interface: attributes live in the map, other methods answer from it by name. */
    static Object proxy(Class<?> type, final Map<String, Object> answers) {
        return Proxy.newProxyInstance(Web.class.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            public Object invoke(Object self, Method m, Object[] a) {
                String n = m.getName();
                // Attribute keys carry an "@" prefix so they cannot clash with the method names
                // stored in the same map.
                if (n.equals("getAttribute")) return answers.get("@" + a[0]);
                // Returns the previous value from put; callers of the void setAttribute ignore it.
                if (n.equals("setAttribute")) return answers.put("@" + a[0], a[1]);
                if (n.equals("removeAttribute")) return answers.remove("@" + a[0]);
                if (n.equals("getAttributeNames")) {
                    Vector<String> v = new Vector<String>();
                    // Lists only the "@" keys, with the prefix removed.
                    for (String k : answers.keySet()) if (k.startsWith("@")) v.add(k.substring(1));
                    return v.elements();
                }
                // Parameter methods read the map stored under getParameterMap, so that entry must
                // be present.
                if (n.equals("getParameterNames")) return new Vector<Object>(((Map<?, ?>) answers.get("getParameterMap")).keySet()).elements();
                if (n.equals("getParameter") || n.equals("getParameterValues")) {
                    String[] v = (String[]) ((Map<?, ?>) answers.get("getParameterMap")).get(a[0]);
                    // getParameter gives the first value and getParameterValues the whole array;
                    // an absent name gives null for both.
                    return v == null || n.equals("getParameterValues") ? v : v[0];
                }
                Object answer = answers.get(n);
                // An Answer runs with the call's arguments; any other stored value is returned as
                // it is.
                if (answer instanceof Answer) return ((Answer) answer).answer(a);
                if (answer != null) return answer;
                Class<?> r = m.getReturnType();
                // Unanswered primitive returns get false or zero, so the proxy never has to unbox
                // null.
                if (r == boolean.class) return Boolean.FALSE;
                if (r == int.class) return 0;
                if (r == long.class) return 0L;
                // toString answers with the interface's simple name, e.g. HttpSession.
                if (n.equals("toString")) return type.getSimpleName();
                if (n.equals("hashCode")) return System.identityHashCode(self);
                if (n.equals("equals")) return self == a[0];
                // An unanswered method that returns Enumeration gets an empty one rather than
                // null, so callers can iterate without a null check.
                if (r == java.util.Enumeration.class) return new Vector<Object>().elements();
                return null;
            }
        });
    }
}
