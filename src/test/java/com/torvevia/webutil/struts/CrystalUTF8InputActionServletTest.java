/*
 * Starts an embedded Jetty web app from the class-path folder filters/webapp, with
 * CrystalUTF8InputActionServlet as the Struts servlet for *.do. It then sends one request to each
 * of two actions. Echo reports the request encoding and a decoded parameter, and Fail throws, so
 * one test covers both UTF-8 input and the error page.
 */
package com.torvevia.webutil.struts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvevia.webutil.WebRig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.junit.Test;

public class CrystalUTF8InputActionServletTest {

    /** Writes back the request encoding and the "name" parameter. */
    public static class Echo extends Action {
        public ActionForward execute(ActionMapping m, ActionForm f, HttpServletRequest req, HttpServletResponse resp) throws Exception {
            resp.setContentType("text/plain; charset=utf-8");
            // The content type names charset utf-8, so the decoded ü is written back as the same
            // bytes the client sent.
            resp.getWriter().write(req.getCharacterEncoding() + "|" + req.getParameter("name"));
            return null;
        }
    }

    public static class Fail extends Action {
        public ActionForward execute(ActionMapping m, ActionForm f, HttpServletRequest req, HttpServletResponse resp) throws Exception {
            throw new IllegalStateException("broken action");
        }
    }

    /** F7: actions read UTF-8 input; a failing action gives the error page posting to the service. */
    @Test
    public void utf8InputAndErrorPage() throws Exception {
        WebRig web = new WebRig();
        web.context.setBaseResource(Resource.newClassPathResource("/filters/webapp"));
        ServletHolder holder = new ServletHolder("action", CrystalUTF8InputActionServlet.class);
        holder.setInitParameter("config", "/WEB-INF/struts-config.xml");
        // Loads the servlet when the server starts, so the struts config is read before the first
        // request.
        holder.setInitOrder(1);
        web.servlet(holder, "*.do").start();
        try {
            assertEquals("utf-8|J\u00fcrgen", web.send("POST", "/app/echo.do", null, "name=J%C3%BCrgen", null).body);

            String page = web.get("/app/fail.do?service=/appservice/main.jsp&appKind=ADM&objIds=12", null).body;
            // The form posts to the service parameter, made relative with .. and with
            // service=error added. It carries the request's appKind and objIds as hidden fields
            // and shows the exception's message.
            assertTrue(page, page.contains("<form action=\"../appservice/main.jsp?service=error\" method='post'>"));
            assertTrue(page, page.contains("name=\"service\" value=\"error\""));
            assertTrue(page, page.contains("name=\"appKind\" value=\"ADM\""));
            assertTrue(page, page.contains("name=\"objIds\" value=\"12\""));
            assertTrue(page, page.contains("broken action"));
            assertTrue(page, page.contains("document.forms[0].submit();"));
        } finally {
            // In finally, so the server is stopped even when an assertion fails.
            web.stop();
        }
    }
}
