/*
 * Runs TimeoutCheckerFilter in front of the rig's echo page and checks which requests reach the
 * page and which get the auto-submitting timeout form. The session and server are started once in
 * start() and shared by all tests, so the test that logs a session off uses its own. Expected form
 * actions are relative, with one "../" per path segment after the context: /page gives "../",
 * /sub/page gives "../../".
 */
package com.torvevia.webutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TimeoutCheckerFilterTest {

    private static IEnterpriseSession session;
    private static WebRig web;

    @BeforeClass
    public static void start() throws Exception {
        session = WebRig.logon();
        // The excludeUrl* values are matched as fragments of the path, so "/app/a/images/b.gif"
        // passes too.
        web = new WebRig().filter(TimeoutCheckerFilter.class, "excludeUrl1", "/logon", "excludeUrlImages", "/images/");
        // The fallback log on page for the form's action whenever the service parameter is missing
        // or refused.
        web.context.setInitParameter("appservice.url.default", "/appservice/main.jsp");
        web.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        web.stop();
    }

    private static void assertTimeoutPage(String page, String action) {
        // startsWith makes the action text, including its count of "../", match exactly.
        assertTrue(page, page.startsWith("<html>\n<body>\n<form action=\"" + action + "\" method='post'>"));
        assertTrue(page, page.contains("name=\"service\" value=\"timeout\""));
        assertTrue(page, page.contains("document.forms[0].submit();"));
    }

    /** F1: a live session (cookie or ses parameter) reaches the page; a bogus, missing or logged-off one gets the timeout page. */
    @Test
    public void liveSessionPassesOthersGetTimeoutPage() throws Exception {
        String token = session.getSerializedSession();
        // The cookie's name is appKind plus "ses", so appKind=ADM makes the filter read ADMses;
        // the next request carries the token in the URL-encoded ses parameter instead.
        assertEquals("<form action='x'>ok</form>", web.get("/app/page?appKind=ADM&echo=ok", WebRig.cookie("ADM", session)).body);
        assertEquals("<form action='x'>ok</form>", web.get("/app/page?echo=ok&ses=" + Encoder.encodeURL(token), null).body);

        String page = web.get("/app/page?appKind=ADM&echo=ok", "ADMses=bogus").body;
        assertTimeoutPage(page, "../appservice/main.jsp");
        // backUrl and backContext split the request path at the context: /app/page gives "/page"
        // and "/app".
        assertTrue(page, page.contains("name=\"backUrl\" value=\"/page\""));
        assertTrue(page, page.contains("name=\"backContext\" value=\"/app\""));
        assertTimeoutPage(web.get("/app/page", null).body, "../appservice/main.jsp");

        // A separate session, so logging it off leaves the shared one alive for the other tests.
        IEnterpriseSession later = CrystalEnterprise.getSessionMgr().logon("Administrator", "secret");
        String cookie = WebRig.cookie("ADM", later);
        // Appends the cookie the first answer set, as a browser would; cookie() needs that answer
        // to carry a Set-Cookie header.
        cookie += "; " + web.get("/app/page?appKind=ADM", cookie).cookie();
        assertEquals("<form action='x'>ok</form>", web.get("/app/page?appKind=ADM&echo=ok", cookie).body);
        later.logoff();
        // The same cookies now give the timeout page, so the session itself is checked, not only
        // the cookie's presence.
        assertTimeoutPage(web.get("/app/page?appKind=ADM&echo=ok", cookie).body, "../appservice/main.jsp");
    }

    /** excludeUrl* fragments and /ure/ paths pass without a session. */
    @Test
    public void excludedAndUrePathsSkipTheCheck() throws Exception {
        assertEquals("<form action='x'>1</form>", web.get("/app/logon?echo=1", null).body);
        assertEquals("<form action='x'>2</form>", web.get("/app/a/images/b.gif?echo=2", null).body);
        assertEquals("<form action='x'>3</form>", web.get("/app/ure/x?echo=3", null).body);
        // "/pure/" contains "ure/" but not "/ure/", so it is checked; two segments give "../../".
        assertTimeoutPage(web.get("/app/pure/x", null).body, "../../appservice/main.jsp");
    }

    /** The service parameter names the log on page when it is a path on this server, else the context param does. */
    @Test
    public void timeoutPageGoesToServiceOrDefault() throws Exception {
        // A path on this server becomes the action, made relative to /sub/page.
        assertTimeoutPage(web.get("/app/sub/page?service=/adm/app/logon.jsp", null).body, "../../adm/app/logon.jsp");
        // A protocol-relative URL, an absolute URL and an encoded backslash (%5C) each fall back
        // to the default.
        assertTimeoutPage(web.get("/app/page?service=//evil.example/x/y", null).body, "../appservice/main.jsp");
        assertTimeoutPage(web.get("/app/page?service=http://evil.example/x", null).body, "../appservice/main.jsp");
        assertTimeoutPage(web.get("/app/page?service=/x%5Cevil.example/y", null).body, "../appservice/main.jsp");
    }
}
