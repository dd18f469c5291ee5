package com.torvevia.webutil;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class IDGeneratorTest {

    /** One generator per appKind per web session: its IDs count on across requests of that session. */
    @Test
    public void idsCountPerAppKindAndSession() throws Exception {
        TestServer s = new TestServer(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().write(IDGenerator.getGenerator(req.getParameter("appKind"), req.getSession()).getID());
            }
        }, null);
        try {
            assertEquals("idGeneratorPrefix0", s.getText("?appKind=a", null));
            String session = s.setCookie.substring(0, s.setCookie.indexOf(';'));
            assertEquals("idGeneratorPrefix1", s.getText("?appKind=a", session));
            assertEquals("idGeneratorPrefix0", s.getText("?appKind=b", session));
            assertEquals("idGeneratorPrefix2", s.getText("?appKind=a", session));
            assertEquals("idGeneratorPrefix0", s.getText("?appKind=a", null));
        } finally {
            s.stop();
        }
    }
}
