package com.torvevia.webutil.jsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.sun.faces.context.ExternalContextImpl;
import com.torvevia.webutil.WebRig;

import java.io.IOException;
import java.util.Iterator;

import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.faces.lifecycle.Lifecycle;
import javax.faces.render.RenderKit;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TimeoutCheckerPhaseListenerTest {

    /** The smallest FacesContext a phase listener can be run with: an external context and the response-complete flag. */
    static class MiniFacesContext extends FacesContext {
        final ExternalContext ec;
        boolean complete;

        MiniFacesContext(ExternalContext ec) {
            this.ec = ec;
        }

        public ExternalContext getExternalContext() { return ec; }
        public void responseComplete() { complete = true; }
        public boolean getResponseComplete() { return complete; }
        public Application getApplication() { return null; }
        public Iterator<String> getClientIdsWithMessages() { return null; }
        public FacesMessage.Severity getMaximumSeverity() { return null; }
        public Iterator<FacesMessage> getMessages() { return null; }
        public Iterator<FacesMessage> getMessages(String id) { return null; }
        public RenderKit getRenderKit() { return null; }
        public boolean getRenderResponse() { return false; }
        public ResponseStream getResponseStream() { return null; }
        public void setResponseStream(ResponseStream s) { }
        public ResponseWriter getResponseWriter() { return null; }
        public void setResponseWriter(ResponseWriter w) { }
        public UIViewRoot getViewRoot() { return null; }
        public void setViewRoot(UIViewRoot root) { }
        public void addMessage(String id, FacesMessage m) { }
        public void release() { }
        public void renderResponse() { }
    }

    static final Lifecycle LIFECYCLE = new Lifecycle() {
        public void addPhaseListener(PhaseListener l) { }
        public void execute(FacesContext c) { }
        public PhaseListener[] getPhaseListeners() { return new PhaseListener[0]; }
        public void removePhaseListener(PhaseListener l) { }
        public void render(FacesContext c) { }
    };

    /** Runs the restore-view phase's listeners as the faces servlet would, then "renders" the view. */
    public static class FacesLikeServlet extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            MiniFacesContext fc = new MiniFacesContext(new ExternalContextImpl(getServletContext(), req, resp));
            TimeoutCheckerPhaseListener listener = new TimeoutCheckerPhaseListener();
            listener.beforePhase(new PhaseEvent(fc, PhaseId.RESTORE_VIEW, LIFECYCLE));
            listener.afterPhase(new PhaseEvent(fc, PhaseId.RESTORE_VIEW, LIFECYCLE));
            if (!fc.getResponseComplete()) {
                resp.getWriter().write("view " + req.getRequestURI());
            }
        }
    }

    private static IEnterpriseSession session;
    private static WebRig web;

    @BeforeClass
    public static void start() throws Exception {
        session = WebRig.logon();
        web = new WebRig().servlet(FacesLikeServlet.class, "/faces/*");
        web.context.setInitParameter("appservice.url.default", "/appservice/main.jsp");
        web.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        web.stop();
    }

    /** C10: a live session renders the view; a dead or missing one ends the request with the timeout page. */
    @Test
    public void liveSessionRendersOthersGetTimeoutPage() throws Exception {
        assertEquals("view /app/faces/page.jsp", web.get("/app/faces/page.jsp?appKind=CMC", WebRig.cookie("CMC", session)).body);
        String page = web.get("/app/faces/page.jsp?appKind=CMC", "CMCses=bogus").body;
        assertTrue(page, page.startsWith("<html>\n<body>\n<form action=\"../../appservice/main.jsp\" method='post'>"));
        assertTrue(page, page.contains("name=\"service\" value=\"timeout\""));
        assertTrue(page, page.contains("name=\"backUrl\" value=\"/faces/page.jsp\""));
        assertTrue(page.contains("document.forms[0].submit();"));
        assertTrue(web.get("/app/faces/page.jsp", null).body.contains("<form action=\"../../appservice/main.jsp\""));
    }

    /** /ure/ paths and the logon page skip the check; the service parameter wins over the default. */
    @Test
    public void skippedPathsAndServiceParameter() throws Exception {
        assertEquals("view /app/faces/ure/x", web.get("/app/faces/ure/x", null).body);
        assertEquals("view /app/faces/logon.faces", web.get("/app/faces/logon.faces", null).body);
        assertTrue(web.get("/app/faces/page.jsp?service=/cmc/app/logon.jsp", null).body
                .contains("<form action=\"../../cmc/app/logon.jsp\" method='post'>"));
    }
}
