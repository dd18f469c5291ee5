/*
 * Drives a Struts action built on CheckSessionAction against a logged-on platform session. A token
 * is obtained once before all tests and passed in the ses parameter that request() puts on every
 * fake request, next to appKind and service. HostAction reports what the base class resolves for
 * that request, or throws when asked. This lets the tests compare a valid session, an unknown
 * session, a query holding markup and a thrown SDKException. The last test round-trips a new
 * folder through a delta store before committing it.
 */
package com.torvevia.webutil.struts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.torvevia.sdk.plugin.desktop.deltastore.IDeltaStore;
import com.torvevia.webutil.clientaction.Web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.BeforeClass;
import org.junit.Test;

/** F8: a host's Struts action built on webutil.struts.CheckSessionAction. */
public class CheckSessionActionTest {
    /**
     * Set by logon before any test runs; every test that needs a live session passes it as the ses
     * parameter.
     */
    static String token;
    static final ActionMapping MAPPING = new ActionMapping();

    @BeforeClass
    public static void logon() throws Exception {
        token = Web.logon();
        // The only forward the action returns; it is registered once, so findForward("done") gives
        // the same object in HostAction and in the assertion.
        MAPPING.addForwardConfig(new ActionForward("done", "/done.jsp", false));
    }

    /** Answers with what the library hands it. */
    static class HostAction extends CheckSessionAction {
        protected ActionForward autoWrapPerform(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                HttpServletResponse response) throws IOException, ServletException, SDKException {
            if (request.getParameter("fail") != null) {
                throw new SDKException("It failed");
            }
            // Counts the folders directly under the root through the InfoStore of the request's
            // session; the first test expects exactly one.
            int folders = getInfoStore(request).query("SELECT SI_ID FROM CI_INFOOBJECTS WHERE SI_KIND = 'Folder' AND SI_PARENTID = 0").size();
            response.getWriter().write(getProductLocale(request) + " " + getTimeZone(request).getID() + " "
                    + getEnterpriseSession(request).getUserInfo().getUserID() + " " + folders);
            return mapping.findForward("done");
        }
    }

    static Web.Req request(String ses) {
        return new Web.Req().p("appKind", "ADM").p("ses", ses).p("service", "/appsvc/service.jsp");
    }

    @Test
    public void actionRunsWithTheSessionOfTheRequest() throws Exception {
        Web.Resp resp = new Web.Resp();
        ActionForward forward = new HostAction().execute(MAPPING, null, request(token).get(), resp.get());
        assertSame(MAPPING.findForward("done"), forward);
        // Worked example: locale fr, time zone Asia/Tokyo, user id 20 and one root folder, joined
        // by spaces in the order HostAction writes them.
        assertEquals("fr Asia/Tokyo 20 1", resp.text());
    }

    @Test
    public void timeoutScriptsAndFailuresGetTheApplicationServicePages() throws Exception {
        Web.Resp resp = new Web.Resp();
        // An unknown session makes perform answer null rather than the done forward, and write a
        // page that posts service=timeout to the service page named by the service parameter.
        assertNull(new HostAction().perform(MAPPING, null, request("bogus").get(), resp.get()));
        assertTrue(resp.text(), resp.text().contains("<form action=\"../../appsvc/service.jsp\" method='post'>"));
        assertTrue(resp.text(), resp.text().contains("name=\"service\" value=\"timeout\""));

        Web.Req script = request(token);
        // Replaces the whole query string with one holding a script tag, so this request is
        // rejected with Invalid argument although its session is valid.
        script.query = "appKind=ADM&x=<script>alert(1)</script>";
        for (Web.Req req : new Web.Req[] {script, request(token).p("fail", "1")}) {
            resp = new Web.Resp();
            assertNull(new HostAction().execute(MAPPING, null, req.get(), resp.get()));
            String page = resp.text();
            assertTrue(page, page.contains("<form action=\"../../appsvc/service.jsp?service=error\" method='post'>"));
            assertTrue(page, page.contains("name=\"errMsg\" value=\"" + (req.params.containsKey("fail") ? "It failed" : "Invalid argument")));
            // User id 20 appears in the action's normal output, so its absence shows that none of
            // that output reached the page.
            assertTrue(page, !page.contains(" 20 "));
        }
    }

    @Test
    public void newObjectIsKeptInTheDeltaStoreUntilCommitted() throws Exception {
        HttpServletRequest request = request(token).get();
        IInfoStore store = CheckSessionAction.getInfoStore(request);
        IInfoObject folder = (IInfoObject) store.newInfoObjectCollection().add("CrystalEnterprise.Folder");
        folder.setTitle("Drafts");
        folder.setParentID(23);
        IDeltaStore ds = Web.newDeltaStore(store);
        // The folder goes into the delta store, which save stores as an object of its own; it is
        // read back by that id below.
        CheckSessionAction.setNewInfoObjectsToDelta(folder, ds);
        ds.save();

        IDeltaStore kept = (IDeltaStore) store.query("SELECT * FROM CI_INFOOBJECTS WHERE SI_ID = " + ds.getID()).get(0);
        IInfoObjects made = CheckSessionAction.getNewInfoObjectsFromDelta(kept, "CrystalEnterprise.Folder", request);
        assertEquals("Drafts", ((IInfoObject) made.get(0)).getTitle());
        store.commit(made);
        IInfoObject stored = (IInfoObject) store.query("SELECT * FROM CI_INFOOBJECTS WHERE SI_NAME = 'Drafts'").get(0);
        assertEquals(23, stored.getParentID());
        // The kind comes back without the CrystalEnterprise. prefix used when the object was
        // added.
        assertEquals("Folder", stored.getKind());
    }
}
