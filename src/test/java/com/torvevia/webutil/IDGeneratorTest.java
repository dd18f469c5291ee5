/*
 * Runs a servlet that writes the next ID from the generator for the request's appKind and web
 * session. The test then checks the counts across requests that share the session cookie or send
 * none.
 */
package com.torvevia.webutil;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class IDGeneratorTest {

    /** One generator per appKind per web session: its IDs count on across requests of that session. */
    @Test
    public void idsCountPerAppKindAndSession() throws Exception {
        WebRig s = new WebRig().servlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // getSession() creates a session on the first request, and the test sends its
                // cookie back later.
                resp.getWriter().write(IDGenerator.getGenerator(req.getParameter("appKind"), req.getSession()).getID());
            }
        }), "/*").start();
        try {
            WebRig.Answer first = s.get("/app/?appKind=a", null);
            assertEquals("idGeneratorPrefix0", first.body);
            // Sending this cookie makes the following requests share the first one's session and
            // generator.
            String session = first.cookie();
            assertEquals("idGeneratorPrefix1", s.get("/app/?appKind=a", session).body);
            // Another appKind in the same session starts its own count at 0.
            assertEquals("idGeneratorPrefix0", s.get("/app/?appKind=b", session).body);
            assertEquals("idGeneratorPrefix2", s.get("/app/?appKind=a", session).body);
            // No cookie means a new session, so the count starts again at 0.
            assertEquals("idGeneratorPrefix0", s.get("/app/?appKind=a", null).body);
        } finally {
            s.stop();
        }
    }
}
