package com.torvevia.webutil;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ClientUtils' redirect, post and parent-call pages and its stylesheet and image serving, in Jetty. */
public class ClientUtilsPagesTest {

    /**
     * Shared by every test; started in start() and stopped in stop().
     */
    private static WebRig server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WebRig();
        // Set before start so that DefaultServlet and the servlet context both find the logo and
        // stylesheet files.
        server.context.setResourceBase(ClientUtilsPagesTest.class.getResource("/utils/web").toExternalForm());
        server.servlet(DefaultServlet.class, "/").servlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
                String page = req.getPathInfo();
                // Level count for the redirect, post and parent-call pages; a missing parameter
                // means 0, and a non-number makes parseInt fail the request.
                int n = req.getParameter("n") == null ? 0 : Integer.parseInt(req.getParameter("n"));
                // Insertion order is kept, which postPages relies on when it expects "a" as the
                // first field and "n" as the last.
                Map params = new LinkedHashMap();
                params.put("a", "1 & \"2\"");
                params.put("empty", "");
                // The empty and null values let the tests check that no hidden field is written
                // for them.
                params.put("none", null);
                params.put("name", "\u5f20\u4e09");
                if ("/redirect".equals(page)) {
                    // Quotes and a closing script tag in the URL let the test check that it is
                    // written JS-encoded.
                    ClientUtils.redirectToUrl(resp, "/next?x='1'&y=</script>", n);
                } else if ("/post".equals(page)) {
                    // Added only for /post, so the /target page ends with the "name" field
                    // instead.
                    params.put("n", Integer.valueOf(5));
                    ClientUtils.postToUrl(resp, "/next?x=1&y=2", n, params);
                } else if ("/target".equals(page)) {
                    ClientUtils.postToUrlInTarget(resp, "/next", "frame'1", params);
                } else if ("/parent".equals(page)) {
                    ClientUtils.callParentJSFunction(resp, "submitNext", n);
                } else {
                    // A request whose dispatcher is null makes ClientUtils read the resource from
                    // the servlet context instead.
                    if (req.getParameter("nodispatcher") != null) {
                        req = new HttpServletRequestWrapper(req) {
                            public RequestDispatcher getRequestDispatcher(String path) {
                                return null;
                            }
                        };
                    }
                    if ("/css".equals(page)) {
                        ClientUtils.handleStyleSheetRequest(req, resp, getServletContext(), "/style.css");
                    } else if ("/img".equals(page)) {
                        ClientUtils.handleImageRequest(req, resp, getServletContext(), req.getParameter("url"));
                    }
                }
            }
        }), "/s/*").start();
    }

    private static String text(String pathAndQuery) throws Exception {
        // Paths carry the /app context path; null means no session cookie is sent.
        return server.get("/app/s" + pathAndQuery, null).body;
    }

    private static String contentType(String pathAndQuery) throws Exception {
        // Header values such as "text/css; charset=UTF-8" can vary in spacing and case, so both
        // are normalized before comparing.
        return server.get("/app/s" + pathAndQuery, null).header("Content-Type").replace(" ", "").toLowerCase();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** The stylesheet and an image are served when "resource" asks for them, through the dispatcher or from the context;
     *  image content types from the suffix in any case: png, jpg, anything else (jpeg too) gif. */
    @Test
    public void servesStylesheetAndImages() throws Exception {
        assertEquals("body { color: #123; }\n", text("/css?resource=stylesheet"));
        assertEquals("text/css;charset=utf-8", contentType("/css?resource=stylesheet"));
        byte[] png = server.get("/app/s/img?resource=img&url=/logo.png", null).bytes;
        // Length of the logo.png test file; the image is compared as bytes, not as text.
        assertEquals(67, png.length);
        assertEquals("image/png", contentType("/img?resource=img&url=/logo.png"));

        assertEquals("body { color: #123; }\n", text("/css?resource=stylesheet&nodispatcher=1"));
        assertEquals("text/css;charset=utf-8", contentType("/css?resource=stylesheet&nodispatcher=1"));
        // Without a dispatcher the same bytes come from the servlet context.
        assertTrue(Arrays.equals(png, server.get("/app/s/img?resource=img&url=/logo.png&nodispatcher=1", null).bytes));

        // Another resource value, or a missing file without a dispatcher, writes nothing.
        assertEquals("", text("/css?resource=img"));
        assertEquals("", text("/img?resource=stylesheet&url=/logo.png"));
        assertEquals("", text("/img?resource=img&url=/missing.JPG&nodispatcher=1"));

        // The suffix is matched case-insensitively for jpg, while "jpeg" is not recognized and
        // falls through to gif.
        assertEquals("image/jpg", contentType("/img?resource=img&url=/photo.JPG"));
        assertEquals("image/gif", contentType("/img?resource=img&url=/photo.jpeg"));
    }

    @Test
    public void redirectAndParentCallPages() throws Exception {
        String js = Encoder.encodeJS("/next?x='1'&y=</script>");
        // n=2 writes a location change two parents up; n=-1 redirects the window itself.
        assertTrue(text("/redirect?n=2").contains("\nparent.parent.location = \"" + js + "\";\n"));
        assertTrue(text("/redirect?n=-1").contains("\nwindow.location = \"" + js + "\";\n"));
        String page = text("/parent?n=3");
        // The level count n is written as the number of frames to search upward, starting at the
        // parent.
        assertTrue(page.contains("var currWin = parent;var levelsToSearch = 3;"));
        assertTrue(page.contains("if (currWin.submitNext) { currWin.submitNext(); }"));
    }

    /** Auto-posting forms: encoded action and values, no fields for empty or null values, the target frame. */
    @Test
    public void postPages() throws Exception {
        String page = text("/post?n=1");
        // The action's & and the value's ampersand and double quotes are HTML-encoded inside
        // double-quoted attributes.
        assertTrue(page.contains("<form action=\"/next?x=1&amp;y=2\" method='post'>\n"
                + "<input type='hidden' name=\"a\" value=\"1 &amp; &quot;2&quot;\">\n"));
        assertTrue(page.contains("<input type='hidden' name=\"n\" value=\"5\">\n</form>"));
        assertFalse(page.contains("empty") || page.contains("none"));
        // With n=1 the form is aimed at the parent frame's name before submitting; n=0 sets no
        // target.
        assertTrue(page.contains("var targetFrame = parent.name; \ndocument.forms[0].target = targetFrame; \n"
                + "document.forms[0].submit();"));
        assertFalse(text("/post?n=0").contains("targetFrame"));

        page = text("/target");
        // The target frame name is HTML-encoded, so its quote becomes &#39;.
        assertTrue(page.contains("<form action=\"/next\" method='post' target='frame&#39;1'>\n"));
        // Non-ASCII values are written unescaped, which the utf-8 content type checked below makes
        // readable.
        assertTrue(page.contains("<input type='hidden' name=\"name\" value=\"\u5f20\u4e09\">\n</form>"));
        assertEquals("text/html;charset=utf-8", contentType("/target"));
    }
}
