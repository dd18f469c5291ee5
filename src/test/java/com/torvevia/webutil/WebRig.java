package com.torvevia.webutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.internal.Repository;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Test helper: a web app in an in-process Jetty on localhost (port 0) with the filters under test
 * in front of a page servlet, and plain HttpURLConnection requests to it.
 */
public class WebRig {

    /** The page behind the filters: writes a small HTML form and the parameter "echo". */
    public static class Page extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/html");
            resp.getWriter().write("<form action='x'>" + req.getParameter("echo") + "</form>");
        }
    }

    static {
        System.setProperty("org.eclipse.jetty.LEVEL", "WARN");
    }

    public final Server server = new Server();
    public final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

    public WebRig() {
        context.setContextPath("/app");
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        server.addConnector(connector);
        server.setHandler(context);
    }

    /** Adds a filter on /* with the given init params (name, value, name, value...). */
    public WebRig filter(Class<? extends Filter> filter, String... params) {
        FilterHolder holder = context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
        for (int i = 0; i < params.length; i += 2) {
            holder.setInitParameter(params[i], params[i + 1]);
        }
        return this;
    }

    public WebRig servlet(Class<? extends Servlet> servlet, String path) {
        context.addServlet(servlet, path);
        return this;
    }

    public WebRig servlet(ServletHolder holder, String path) {
        context.addServlet(holder, path);
        return this;
    }

    /** Loads the filters' data into the stand-in server and logs its user on. */
    public static IEnterpriseSession logon() throws Exception {
        Repository.load("/filters/data.json");
        return CrystalEnterprise.getSessionMgr().logon("Administrator", "secret");
    }

    /** The Cookie header a browser sends back after ApplicationUtils.setEnterpriseSessionToCookie. */
    public static String cookie(String appKind, IEnterpriseSession session) throws Exception {
        return appKind + "ses=" + Encoder.encodeCookie(session.getSerializedSession());
    }

    public WebRig start() throws Exception {
        ServletHolder[] servlets = context.getServletHandler().getServlets();
        if (servlets == null || servlets.length == 0) {
            servlet(Page.class, "/*");
        }
        server.start();
        return this;
    }

    public void stop() throws Exception {
        server.stop();
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** One answer: status, headers through the connection, and the body as bytes and as UTF-8 text. */
    public static class Answer {
        public int status;
        public HttpURLConnection conn;
        public byte[] bytes;
        public String body;

        public String header(String name) {
            return conn.getHeaderField(name);
        }

        /** The Cookie header a browser sends back for the cookie this answer set. */
        public String cookie() {
            String setCookie = header("Set-Cookie");
            return setCookie.substring(0, setCookie.indexOf(';'));
        }
    }

    public Answer get(String pathAndQuery, String cookie) throws IOException {
        return send("GET", pathAndQuery, cookie, null, null);
    }

    /** Sends a request; body is sent form-encoded when not null. */
    public Answer send(String method, String pathAndQuery, String cookie, String body, Map headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port() + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }
        if (headers != null) {
            for (Object h : headers.entrySet()) {
                c.setRequestProperty((String) ((Map.Entry) h).getKey(), (String) ((Map.Entry) h).getValue());
            }
        }
        if (body != null) {
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        Answer a = new Answer();
        a.conn = c;
        a.status = c.getResponseCode();
        InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                bytes.write(buf, 0, n);
            }
            in.close();
        }
        a.bytes = bytes.toByteArray();
        a.body = bytes.toString("UTF-8");
        return a;
    }
}
