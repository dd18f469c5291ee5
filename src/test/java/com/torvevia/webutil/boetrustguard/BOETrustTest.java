/*
 * Runs BOETrustFilter and BOETrustedRequestCreator in front of two pages and checks both halves of
 * the trusted-token round trip. The creator writes hidden bttokents and bttoken inputs before each
 * closing form tag of HTML output; the trust filter checks them on POSTs and answers 403 or a
 * reload page. The shared session, its ADMses cookie and the rig are set up once in start(). Tests
 * parse the inputs with TOKENS and rebuild the expected token with token(ts), relying on the same
 * time stamp giving the same token.
 */
package com.torvevia.webutil.boetrustguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.framework.internal.IEnterpriseSessionSecurity;
import com.torvevia.webutil.Encoder;
import com.torvevia.webutil.WebRig;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BOETrustTest {

    /** A page written through the output stream in bytes. */
    public static class StreamPage extends HttpServlet {
        /**
         * Writes bytes rather than through the writer, so the creator's stream path is covered; é
         * is two UTF-8 bytes.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getOutputStream().write("<form>\u00e9</form>".getBytes("UTF-8"));
        }
    }

    /**
     * Group 1 is the numeric time stamp, group 2 the token as written into the page, which has no
     * single quote.
     */
    private static final Pattern TOKENS = Pattern.compile("name='bttokents' value='(\\d+)'><input type='hidden' name='bttoken' value='([^']*)'>");
    private static IEnterpriseSession session;
    private static String cookie;
    private static WebRig web;

    @BeforeClass
    public static void start() throws Exception {
        session = WebRig.logon();
        cookie = WebRig.cookie("ADM", session);
        web = new WebRig().filter(BOETrustFilter.class, "excludeUrl1", "/logon")
                .filter(BOETrustedRequestCreator.class, "excludeUrl1", "/logon")
                .servlet(WebRig.Page.class, "/*").servlet(StreamPage.class, "/stream/*").start();
    }

    @AfterClass
    public static void stop() throws Exception {
        web.stop();
    }

    private static String token(String ts) throws Exception {
        // Asks the session's security session for the trusted token of the given time stamp, as
        // the filters would.
        return ((IEnterpriseSessionSecurity) session).getSecuritySession().getTrustedToken(new String[] { "" }, ts);
    }

    private static String html(String token) {
        // The creator writes the token HTML-encoded; posted tokens go through encodeURL instead.
        return Encoder.encodeHTML(token);
    }

    private static String inputs(String ts, String token) {
        // Ends at "</form" without ">", so callers append the ">" or the rest of the page.
        return "<input type='hidden' name='bttokents' value='" + ts + "'><input type='hidden' name='bttoken' value='" + token + "'>\n</form";
    }

    private static WebRig.Answer post(String path, String body) throws IOException {
        // Every POST here carries the shared session's cookie and no extra headers.
        return web.send("POST", path, cookie, body, Collections.EMPTY_MAP);
    }

    /** F2: the session's trusted token and its time stamp go before every form close tag of a page. */
    @Test
    public void creatorAddsTokenToEveryForm() throws Exception {
        // echo decodes to "é</form><form>", giving two closing form tags, and each gets its own
        // inputs.
        WebRig.Answer a = web.get("/app/page?appKind=ADM&echo=%C3%A9%3C/form%3E%3Cform%3E", cookie);
        Matcher m = TOKENS.matcher(a.body);
        assertTrue(a.body, m.find());
        String ts = m.group(1);
        assertEquals(html(token(ts)), m.group(2));
        assertTrue(token(ts).length() > 0);
        assertEquals("<form action='x'>\u00e9" + inputs(ts, html(token(ts))) + "><form>" + inputs(ts, html(token(ts))) + ">", a.body);
        // Content-Length is recomputed for the rewritten body in UTF-8 bytes, where é counts two.
        assertEquals(a.body.getBytes("UTF-8").length, Integer.parseInt(a.header("Content-Length")));
        assertTrue(a.header("Content-Type").startsWith("text/html"));
    }

    /** Bytes written to the output stream get the inputs too; no session gives an empty token; other content types and excluded URLs pass untouched. */
    @Test
    public void creatorStreamNoSessionAndSkippedRequests() throws Exception {
        WebRig.Answer a = web.get("/app/stream/x?appKind=ADM", cookie);
        Matcher m = TOKENS.matcher(a.body);
        assertTrue(a.body, m.find());
        assertEquals("<form>\u00e9" + inputs(m.group(1), html(token(m.group(1)))) + ">", a.body);

        // Without a cookie there is no session, yet the inputs are still written, with an empty
        // token.
        assertTrue(web.get("/app/page", null).body.contains("name='bttoken' value=''>"));
        assertEquals("<form action='x'>1</form>", web.get("/app/logon?echo=1", null).body);
        // A request sent with Content-Type text/plain gets the page without inputs.
        assertEquals("<form action='x'>null</form>",
                web.send("GET", "/app/page", null, null, Collections.singletonMap("Content-Type", "text/plain")).body);
    }

    /** F3: a POST with the page's token passes, a wrong token gets 403, a stale one the reload page. */
    @Test
    public void trustFilterChecksPostedToken() throws Exception {
        Matcher m = TOKENS.matcher(web.get("/app/page?appKind=ADM", cookie).body);
        assertTrue(m.find());
        // The token value is left open so each case below appends a right or wrong one.
        String fields = "appKind=ADM&echo=posted&bttokents=" + m.group(1) + "&bttoken=";
        assertTrue(post("/app/page", fields + Encoder.encodeURL(token(m.group(1)))).body.startsWith("<form action='x'>posted<input"));

        // A leading "x" spoils the token; the 403 page carries the Strings bundle's messages and
        // the path.
        WebRig.Answer wrong = post("/app/page", fields + "x" + Encoder.encodeURL(token(m.group(1))));
        assertEquals(403, wrong.status);
        ResourceBundle strings = ResourceBundle.getBundle("com.torvevia.webutil.jsf.Strings", Locale.US);
        assertTrue(wrong.body, wrong.body.contains(strings.getString("csrfTokenCreationFailed") + "[/app/page] "
                + strings.getString("csrfTokenCreationFailedValue") + " ["));
        assertTrue(wrong.body, wrong.body.contains("Invalid Token"));

        // Two hours back (7,200,000 ms) falls outside the window of the default web session, so
        // the answer is the reload page with status 200.
        String old = Long.toString(System.currentTimeMillis() - 2 * 3600 * 1000L);
        WebRig.Answer stale = post("/app/page", "appKind=ADM&echo=posted&bttokents=" + old + "&bttoken=" + Encoder.encodeURL(token(old)));
        assertEquals(200, stale.status);
        assertTrue(stale.body, stale.body.contains("topwin.location = topwin.location.href;"));
    }

    /** Only non-excluded POSTs are checked; a missing or bad time stamp reloads, a missing token or session is refused; a longer web session widens the window. */
    @Test
    public void trustFilterRules() throws Exception {
        String now = Long.toString(System.currentTimeMillis());
        String old = Long.toString(System.currentTimeMillis() - 2 * 3600 * 1000L);
        assertTrue(post("/app/logon", "echo=1").body.startsWith("<form action='x'>1"));
        assertTrue(post("/app/ure/x", "echo=2").body.startsWith("<form action='x'>2"));
        // No time stamp at all reloads; "12x" is no number and reloads too, rather than giving
        // 403.
        assertTrue(post("/app/page", "appKind=ADM&echo=3").body.contains("topwin.location"));
        assertTrue(post("/app/page", "appKind=ADM&bttokents=12x&bttoken=" + Encoder.encodeURL(token(now))).body.contains("topwin.location"));
        // A time stamp without a token is refused outright.
        assertEquals(403, post("/app/page", "appKind=ADM&bttokents=" + now).status);
        // No cookie means no session, which is refused as well.
        assertEquals(403, web.send("POST", "/app/page", null, "bttokents=" + now + "&bttoken=" + Encoder.encodeURL(token(now)), null).status);

        // A second rig with only the trust filter, so its session timeout can differ.
        WebRig longSessions = new WebRig().filter(BOETrustFilter.class).start();
        // Three hours (10,800 s) exceed the two-hour age of old, so the stale token passes below.
        longSessions.context.getSessionHandler().setMaxInactiveInterval(3 * 3600);
        try {
            assertEquals("<form action='x'>4</form>", longSessions.send("POST", "/app/page", cookie,
                    "appKind=ADM&echo=4&bttokents=" + old + "&bttoken=" + Encoder.encodeURL(token(old)), null).body);
        } finally {
            // Stopped in finally so the extra server is shut down even when the assertion fails.
            longSessions.stop();
        }
    }
}
