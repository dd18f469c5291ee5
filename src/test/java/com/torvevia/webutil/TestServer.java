package com.torvevia.webutil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** An in-process Jetty on a free port serving one servlet at /app/* and static files from resourceBase. */
final class TestServer {
    final Server server = new Server(0);
    String setCookie;
    String contentType;
    String acceptLanguage;

    TestServer(HttpServlet servlet, String resourceBase) throws Exception {
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.setContextPath("/ctx");
        if (resourceBase != null) {
            ctx.setResourceBase(getClass().getResource(resourceBase).toExternalForm());
            ctx.addServlet(new ServletHolder(new DefaultServlet()), "/");
        }
        ctx.addServlet(new ServletHolder(servlet), "/app/*");
        server.setHandler(ctx);
        server.start();
    }

    /** GETs /ctx/app + pathAndQuery with the given Cookie header (or none); keeps Set-Cookie and Content-Type. */
    byte[] get(String pathAndQuery, String cookie) throws Exception {
        URL url = new URL("http://localhost:" + server.getURI().getPort() + "/ctx/app" + pathAndQuery);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (acceptLanguage != null) {
            c.setRequestProperty("Accept-Language", acceptLanguage);
        }
        setCookie = c.getHeaderField("Set-Cookie");
        contentType = c.getContentType();
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    String getText(String pathAndQuery, String cookie) throws Exception {
        return new String(get(pathAndQuery, cookie), "UTF-8");
    }

    void stop() throws Exception {
        server.stop();
    }
}
