/*
 * Runs WebSessionTimeoutFilter in one embedded web app for the whole class, configured with the
 * app kinds ADM and Viewer and the excluded URL /logon. A request carrying cafWebSesInit=true
 * marks its web session. The tests reuse the cookie it returns and check which later requests
 * reach the page, whose echo answer proves it was reached, and which get the timeout error page
 * instead.
 */
package com.torvevia.webutil.websessiontimeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvevia.webutil.Encoder;
import com.torvevia.webutil.WebRig;

import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebSessionTimeoutFilterTest {

    private static final String SERVICE = "&service=/appservice/main.jsp";
    private static WebRig web;

    @BeforeClass
    public static void start() throws Exception {
        // Init parameters come as name and value pairs: appKind1 and appKindIV name the checked
        // app kinds, and excludeUrl1 names a path left unchecked.
        web = new WebRig().filter(WebSessionTimeoutFilter.class, "appKind1", "ADM", "appKindIV", "Viewer", "excludeUrl1", "/logon").start();
    }

    @AfterClass
    public static void stop() throws Exception {
        web.stop();
    }

    /** The web session cookie a first request started. */
    private static String webSession(String query) throws Exception {
        return web.get("/app/page?" + query, null).cookie();
    }

    private static void assertTimeoutErrorPage(String page) {
        // The page posts service=error to the service page, with the message stored under
        // error.timeout HTML-encoded in the value attribute.
        assertTrue(page, page.startsWith("<html>\n<body>\n<form action=\".././appservice/main.jsp\" method='post'>"));
        assertTrue(page, page.contains("name=\"service\" value=\"error\""));
        String message = ResourceBundle.getBundle("com.torvevia.webutil.shared.WebUtilResources").getString("error.timeout");
        assertTrue(page, page.contains("name=\"errMsg\" value=\"" + Encoder.encodeHTML(message) + "\""));
    }

    /** F6: a request with cafWebSesInit marks the web session for its app kind; later requests of an unmarked one get the error page. */
    @Test
    public void marksWebSessionElseTimeoutErrorPage() throws Exception {
        String marked = webSession("appKind=ADM&cafWebSesInit=true" + SERVICE);
        assertEquals("<form action='x'>2</form>", web.get("/app/page?appKind=ADM&echo=2" + SERVICE, marked).body);
        assertTimeoutErrorPage(web.get("/app/page?appKind=ADM&echo=2" + SERVICE, null).body);
        // The marking holds per app kind: a session marked for ADM still gets the error page for
        // Viewer.
        assertTimeoutErrorPage(web.get("/app/page?appKind=Viewer" + SERVICE, marked).body);
    }

    /** Only configured app kinds with a service are checked, and excluded URLs are not. */
    @Test
    public void uncheckedRequests() throws Exception {
        // Each request lacks one condition for the check: an unconfigured app kind, no service, no
        // app kind, or the excluded /logon path. All of them reach the page without a cookie.
        assertEquals("<form action='x'>1</form>", web.get("/app/page?appKind=Other&echo=1" + SERVICE, null).body);
        assertEquals("<form action='x'>2</form>", web.get("/app/page?appKind=ADM&echo=2", null).body);
        assertEquals("<form action='x'>3</form>", web.get("/app/page?echo=3" + SERVICE, null).body);
        assertEquals("<form action='x'>4</form>", web.get("/app/logon?appKind=ADM&echo=4" + SERVICE, null).body);
    }
}
