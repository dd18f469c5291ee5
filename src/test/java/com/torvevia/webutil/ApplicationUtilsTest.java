package com.torvevia.webutil;

import static org.junit.Assert.*;

import com.torvevia.webutil.clientaction.ActionHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class ApplicationUtilsTest {

    @Test
    public void sessionCookieComesBackThroughActionHelper() throws Exception {
        Server server = new Server(0);
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                try {
                    if (req.getParameter("set") != null) {
                        ApplicationUtils.setEnterpriseSessionToCookie(req, resp, req.getParameter("set"));
                    } else {
                        resp.getWriter().write(Encoder.decodeCookie(ActionHelper.getSessionCookie(req).getValue()));
                    }
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        }), "/*");
        server.setHandler(ctx);
        server.start();
        try {
            String base = "http://localhost:" + server.getURI().getPort() + "/x?appKind=cmc";
            HttpURLConnection c = (HttpURLConnection) new URL(base + "&set=" + Encoder.encodeURL("a b+c;d=é€")).openConnection();
            String setCookie = c.getHeaderField("Set-Cookie");
            System.out.println(setCookie);
            c = (HttpURLConnection) new URL(base).openConnection();
            c.setRequestProperty("Cookie", setCookie.substring(0, setCookie.indexOf(';')));
            System.out.println(new String(c.getInputStream().readAllBytes(), "UTF-8"));
        } finally {
            server.stop();
        }
    }
}
