package com.torvevia.webutil.jsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.sun.faces.application.ApplicationFactoryImpl;
import com.sun.faces.application.ViewHandlerImpl;
import com.sun.faces.context.ExternalContextImpl;
import com.sun.faces.context.FacesContextImpl;
import com.sun.faces.lifecycle.LifecycleImpl;
import com.sun.faces.renderkit.RenderKitFactoryImpl;
import com.torvevia.webutil.WebRig;

import java.io.IOException;

import javax.faces.FactoryFinder;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseListener;
import javax.faces.lifecycle.Lifecycle;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.NodeList;

public class TimeoutCheckerPhaseListenerTest {

    /**
     * The faces servlet's part, through jsf-impl: a FacesContext and the lifecycle with the phase
     * listeners of the library's faces-config run the restore-view phase, then the view "renders".
     */
    public static class FacesLikeServlet extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                Lifecycle lifecycle = new LifecycleImpl();
                // Reads every phase-listener element of the faces-config.xml found on the
                // classpath; each element's trimmed text is a class name, created with its
                // no-argument constructor and added in document order.
                NodeList listeners = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(getClass().getClassLoader().getResource("META-INF/faces-config.xml").toString())
                        .getElementsByTagName("phase-listener");
                for (int i = 0; i < listeners.getLength(); i++) {
                    lifecycle.addPhaseListener((PhaseListener) Class.forName(listeners.item(i).getTextContent().trim()).newInstance());
                }
                // The FacesContext wraps this servlet's context and the real request and response,
                // so listeners see the actual cookies and parameters.
                FacesContext fc = new FacesContextImpl(new ExternalContextImpl(getServletContext(), req, resp), lifecycle);
                // The view handler and the UIViewRoot component type are installed only when the
                // application has no view handler yet.
                if (fc.getApplication().getViewHandler() == null) {
                    fc.getApplication().setViewHandler(new ViewHandlerImpl());
                    fc.getApplication().addComponent(UIViewRoot.COMPONENT_TYPE, UIViewRoot.class.getName());
                }
                lifecycle.execute(fc);
                // A listener that marks the response complete suppresses the view text, which is
                // how the tests tell rendering apart from the timeout page.
                if (!fc.getResponseComplete()) {
                    resp.getWriter().write("view " + fc.getViewRoot().getViewId());
                }
                // Releasing the context also clears it as the thread's current instance before the
                // next request.
                fc.release();
            } catch (Exception e) {
                // Any failure, including reflection or XML parsing errors, surfaces as
                // IOException, one of the checked exceptions service may throw.
                throw new IOException(e);
            }
        }
    }

    private static IEnterpriseSession session;
    private static WebRig web;

    @BeforeClass
    public static void start() throws Exception {
        // The factories are named before any FacesContext exists, so that FacesContextImpl can
        // find the application and render-kit factories.
        FactoryFinder.setFactory(FactoryFinder.APPLICATION_FACTORY, ApplicationFactoryImpl.class.getName());
        FactoryFinder.setFactory(FactoryFinder.RENDER_KIT_FACTORY, RenderKitFactoryImpl.class.getName());
        session = WebRig.logon();
        web = new WebRig().servlet(FacesLikeServlet.class, "/faces/*");
        // Set before start, so it is in place for the first request.
        web.context.setInitParameter("appservice.url.default", "/appservice/main.jsp");
        web.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        web.stop();
        FactoryFinder.releaseFactories();
    }

    /** C10: a live session renders the view; a dead or missing one ends the request with the timeout page. */
    @Test
    public void liveSessionRendersOthersGetTimeoutPage() throws Exception {
        // The valid session cookie renders the view; the next request sends the cookie header
        // ADMses=bogus instead.
        assertEquals("view /page.jsp", web.get("/app/faces/page.jsp?appKind=ADM", WebRig.cookie("ADM", session)).body);
        String page = web.get("/app/faces/page.jsp?appKind=ADM", "ADMses=bogus").body;
        // From /app/faces/page.jsp, ../../appservice/main.jsp resolves to /appservice/main.jsp,
        // the configured default.
        assertTrue(page, page.startsWith("<html>\n<body>\n<form action=\"../../appservice/main.jsp\" method='post'>"));
        assertTrue(page, page.contains("name=\"service\" value=\"timeout\""));
        // backUrl is the path inside the application, /faces/page.jsp, without the context path or
        // the query string.
        assertTrue(page, page.contains("name=\"backUrl\" value=\"/faces/page.jsp\""));
        assertTrue(page.contains("document.forms[0].submit();"));
        // A request with no cookie and no appKind also gets the timeout page.
        assertTrue(web.get("/app/faces/page.jsp", null).body.contains("<form action=\"../../appservice/main.jsp\""));
    }

    /** /ure/ paths and the logon page skip the check; the service parameter wins over the default. */
    @Test
    public void skippedPathsAndServiceParameter() throws Exception {
        assertEquals("view /ure/x", web.get("/app/faces/ure/x", null).body);
        assertEquals("view /logon.faces", web.get("/app/faces/logon.faces", null).body);
        // A service value that starts with a slash replaces the default: /adm/app/logon.jsp
        // becomes ../../adm/app/logon.jsp.
        assertTrue(web.get("/app/faces/page.jsp?service=/adm/app/logon.jsp", null).body
                .contains("<form action=\"../../adm/app/logon.jsp\" method='post'>"));
        // a service without a slash: the default
        assertTrue(web.get("/app/faces/page.jsp?service=main.jsp", null).body
                .contains("<form action=\"../../appservice/main.jsp\" method='post'>"));
    }
}
