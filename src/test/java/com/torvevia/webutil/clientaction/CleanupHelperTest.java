/*
 * Checks CleanupHelper. invokeCleanupActions writes to the response a log-off page that loads each
 * cleanup action in an iframe and then posts the original request back. The remove methods drop an
 * application's web-session variables by their appKind prefix.
 */
package com.torvevia.webutil.clientaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.util.Locale;
import java.util.TreeSet;

import org.junit.Test;

/** A11: the log-off page that runs every Gen.Cleanup action, and the web-session clean-up. */
public class CleanupHelperTest {

    @Test
    public void logoffPageRunsEachCleanupActionAndPostsBack() throws Exception {
        IInfoStore store = Web.store(Web.logon());
        // The "note" value holds an ampersand to check escaping, and "none" is empty to check that
        // empty parameters are left out.
        Web.Req req = new Web.Req().p("appKind", "ADM").p("ses", "tok").p("service", "/appsvc/service.jsp").p("note", "a&b").p("none", "");
        Web.Resp resp = new Web.Resp();
        CleanupHelper.invokeCleanupActions(req.get(), resp.get(), Locale.ENGLISH, store, null);
        String page = resp.text();
        // Links are relative to the request's context path, hence the ../../ prefix.
        assertTrue(page, page.contains("href='../../appsvc/service.jsp?service=skinning&resource=stylesheet'"));
        // The form posts back to act.do with cleanedUp=true followed by each non-empty request
        // parameter.
        assertTrue(page, page.contains("<body onload='onLoad()'>\n<form action=\"act.do\" method='post'>\n"
                + "<input type='hidden' name=\"cleanedUp\" value=\"true\">\n"));
        // Hidden field values are HTML-escaped: a&b becomes a&amp;b.
        assertTrue(page, page.contains("<input type='hidden' name=\"note\" value=\"a&amp;b\">\n"));
        assertFalse(page.contains("name=\"none\""));
        assertTrue(page, page.contains("Logging off, please wait..."));
        String common = "src='../../app/cleanup.do?ses=tok&amp;appKind=ADM&amp;service=%2Fappsvc%2Fservice.jsp&amp;";
        int first = page.indexOf(common), second = page.indexOf("src='../../viewer/bye.do?ses=tok&amp;appKind=ADM&amp;");
        // The ADM cleanup iframe (action 205) comes before the Viewer one (206), and no third
        // iframe follows.
        assertTrue(page, first > 0 && second > first && page.indexOf("<iframe", second + 1) < 0);
        // Each src is cut at its closing quote; starting the search 5 characters on skips the
        // opening quote of "src='".
        String app = page.substring(first, page.indexOf("'", first + 5)), viewer = page.substring(second, page.indexOf("'", second + 5));
        // Only action 205 gets removeCafVars=false.
        assertTrue(app, app.contains("actId=205") && app.contains("removeCafVars=false"));
        assertTrue(viewer, viewer.contains("actId=206") && !viewer.contains("removeCafVars"));

        // an application at the root context
        req.contextPath = "";
        // With an empty context path the iframe sources become absolute, with no ../../ prefix.
        req.uri = "/pages/act.do";
        resp = new Web.Resp();
        CleanupHelper.invokeCleanupActions(req.get(), resp.get(), Locale.ENGLISH, store, null);
        assertTrue(resp.text(), resp.text().contains("src='/app/cleanup.do?ses=tok&amp;"));
    }

    @Test
    public void webSessionVariablesOfAnApplicationAreRemoved() {
        Web.Req req = new Web.Req();
        for (String name : new String[] {"ADMENT_SESSION", "ADMSER_SESSION", "ADMpage", "ViewerENT_SESSION"})
            req.session.put(name, "x");
        // With false, the ENT_SESSION and SER_SESSION entries of ADM are kept and only its other
        // variables (ADMpage) are removed; the Viewer entry is untouched.
        CleanupHelper.removeWebSessionVariables(req.get().getSession(), "ADM", false);
        assertEquals("[ADMENT_SESSION, ADMSER_SESSION, ViewerENT_SESSION]", new TreeSet<String>(req.session.keySet()).toString());
        // removeCafVariables removes the remaining ADM entries, leaving only Viewer's.
        CleanupHelper.removeCafVariables(req.get().getSession(), "ADM");
        assertEquals("[ViewerENT_SESSION]", req.session.keySet().toString());
        req.session.put("ADMSER_SESSION", "x");
        // The two-argument form removes the Viewer application's entries, including ENT_SESSION,
        // and leaves ADM's.
        CleanupHelper.removeWebSessionVariables(req.get().getSession(), "Viewer");
        assertEquals("[ADMSER_SESSION]", req.session.keySet().toString());
    }
}
