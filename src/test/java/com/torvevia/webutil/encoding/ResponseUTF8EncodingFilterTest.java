/*
 * Runs ResponseUTF8EncodingFilter in front of a servlet that tries to answer as Latin-1 plain
 * text, then checks the Content-Type and body the client actually receives. Each test starts its
 * own WebRig, passing the filter's init parameters as name/value pairs. It stops the rig in
 * finally, so the rig is torn down even when an assertion fails.
 */
package com.torvevia.webutil.encoding;

import static org.junit.Assert.assertEquals;

import com.torvevia.webutil.WebRig;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ResponseUTF8EncodingFilterTest {

    /** A page that asks for Latin-1 plain text in every way it can, and writes an "é". */
    public static class Latin1Page extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The content type is set three ways (setContentType, setHeader and addHeader), so the
            // forced result shows that every one of these paths is overridden.
            resp.setContentType("text/plain; charset=ISO-8859-1");
            resp.setHeader("Content-Type", "text/plain; charset=ISO-8859-1");
            resp.addHeader("Content-Type", "text/plain; charset=ISO-8859-1");
            resp.setHeader("X-Page", "1");
            // é takes one byte in ISO-8859-1 and two in UTF-8, so comparing the body shows that
            // the text was written in the charset the header names.
            resp.getWriter().write("\u00e9");
        }
    }

    private static WebRig web(String... params) throws Exception {
        // params go straight to filter as alternating init-parameter names and values; the page
        // answers every path.
        return new WebRig().filter(ResponseUTF8EncodingFilter.class, params).servlet(Latin1Page.class, "/*").start();
    }

    /** F5: with enabled=true every response is UTF-8 HTML, whatever the page sets; other headers pass. */
    @Test
    public void forcesUtf8Html() throws Exception {
        WebRig web = web("enabled", "true");
        try {
            WebRig.Answer a = web.get("/app/page", null);
            // Spaces are removed and the case is lowered, so spellings such as "text/html;
            // charset=UTF-8" compare equal.
            assertEquals("text/html;charset=utf-8", a.header("Content-Type").replace(" ", "").toLowerCase());
            assertEquals("1", a.header("X-Page"));
            assertEquals("\u00e9", a.body);
        } finally {
            web.stop();
        }
    }

    /** Only the exact "true" enables the filter, and excludeUrl* fragments of the URI are left alone. */
    @Test
    public void enabledFlagAndExcludedUrls() throws Exception {
        // Upper-case TRUE is expected to leave the page's own Latin-1 type untouched.
        WebRig off = web("enabled", "TRUE");
        WebRig excl = web("enabled", "true", "excludeUrl1", "/plain/", "excludeUrlImages", "/img");
        try {
            assertEquals("text/plain;charset=iso-8859-1", off.get("/app/page", null).header("Content-Type").replace(" ", "").toLowerCase());
            assertEquals("text/plain;charset=iso-8859-1", excl.get("/app/plain/page", null).header("Content-Type").replace(" ", "").toLowerCase());
            // /img matches in the middle of /app/a/img/b, so an exclusion fragment may sit
            // anywhere in the URI.
            assertEquals("text/plain;charset=iso-8859-1", excl.get("/app/a/img/b", null).header("Content-Type").replace(" ", "").toLowerCase());
            // The same rig still converts a URI that matches no exclusion.
            assertEquals("text/html;charset=utf-8", excl.get("/app/page", null).header("Content-Type").replace(" ", "").toLowerCase());
        } finally {
            off.stop();
            excl.stop();
        }
    }
}
