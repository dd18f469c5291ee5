/*
 * Tests drive the older client-action page beans through the Web helper, which sets up a request
 * before each bean acts. The steps run in a fixed order: a test sets a GET or POST with web.get,
 * web.post or web.request, builds a fresh bean, and calls init, update, previousAction or cancel.
 * It then checks the faces messages, the written response body and what Web.stored reads back. A
 * time stamp read on a GET is posted back as "ts", and an action set carries its state between
 * pages in a delta store named by "deltaId".
 */
package com.torvevia.webutil.jsf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvevia.webutil.jsf.Web;

import javax.faces.context.FacesContext;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** C13: the older client-action page beans (ClientActionBean, InfoObjectPageBean, InfoObjectContentBean). */
public class ClientActionBeanTest {
    /**
     * Runs before every test, so each one begins after a new Web.start call; the matching Web.stop
     * runs only once, after the whole class.
     */
    @Before
    public void start() { Web.start(); }

    @AfterClass
    public static void stop() { Web.stop(); }

    /** A page bean made anew for each request, whose form sets the title. */
    public static class Page extends InfoObjectPageBean {
        /**
         * Set by the test between making the bean and calling update; setObjectProperties copies
         * it onto the object, so it is how the form's value reaches the stored title.
         */
        String title;
        protected String getProperties() { return "SI_ID, SI_NAME, SI_CUID, SI_UPDATE_TS, SI_OWNERID"; }
        protected boolean isBulkAction() { return false; }
        protected String getResourceBundleName() { return "com.torvevia.webutil.jsf.Strings"; }
        protected void setObjectProperties() { getInfoObject().setTitle(title); }
    }

    /**
     * Lists fewer properties than Page and leaves setObjectProperties alone, because the content
     * test only calls init and reads the object and session.
     */
    public static class Content extends InfoObjectContentBean {
        protected String getProperties() { return "SI_ID, SI_NAME"; }
        protected boolean isBulkAction() { return false; }
        protected String getResourceBundleName() { return "com.torvevia.webutil.jsf.Strings"; }
    }

    /**
     * The request must be in place before init, since init is given web.request(); the bean
     * returned has already read that GET or POST.
     */
    static Page page(Web web, String method, String uri, String... params) {
        Page page = new Page();
        web.request(method, uri, params);
        page.init(web.request());
        return page;
    }

    @Test
    public void pageShowsTheObjectAndUpdatesItWithItsTimeStamp() throws Exception {
        Web web = Web.ann();
        Page page = page(web, "GET", "/jsp/props.faces", "objIds", "31", "actId", "61");
        assertEquals("R1", page.getInfoObject().getTitle());
        assertTrue(page.getCanEdit());
        assertEquals("/help/p.html", page.getHelpURL());
        assertNull(page.getTempObjectID());
        // The stamp read here is posted back as "ts" so update can tell whether object 31 changed
        // since it was shown.
        String ts = page.getLastUpdateTS();

        // Each request gets its own bean; update is called here without init and is expected to
        // work from the posted request alone.
        page = new Page();
        FacesContext fc = web.post("/jsp/props.faces", "objIds", "31", "actId", "61", "ts", ts);
        page.title = "R1 new";
        page.update();
        // An empty message text means the update went through; the body then loads the callback
        // script and reports 'done' with the posted action id 61.
        assertEquals("", Web.messages(fc));
        assertTrue(web.body(), web.body().contains("src='/app/js/callback.js'"));
        assertTrue(web.body(), web.body().contains("onDoneOrCancel( 'done', '61' )"));
        assertEquals("R1 new", Web.stored(31).getTitle());
    }

    @Test
    public void updateIsRefusedWhenTheObjectChangedHasNoTimeStampOrMayNotBeEditedAndInitFaultsAreReported() throws Exception {
        Web web = Web.ann();
        String ts = page(web, "GET", "/jsp/props.faces", "objIds", "32", "actId", "61").getLastUpdateTS();
        Page page = new Page();
        // With no "ts" parameter the update is refused before anything is written.
        FacesContext fc = web.post("/jsp/props.faces", "objIds", "32", "actId", "61");
        page.title = "no stamp";
        page.update();
        assertEquals("The request gives no update time stamps for the objects.", Web.messages(fc));
        // A stamp one below the stored one looks older than the object, so update refuses and the
        // message names the object's title, R2.
        fc = web.post("/jsp/props.faces", "objIds", "32", "actId", "61", "ts", String.valueOf(Long.parseLong(ts) - 1));
        page = new Page();
        page.title = "stale";
        page.update();
        assertTrue(Web.messages(fc), Web.messages(fc).contains("R2"));
        // Object 33 may not be edited here, so getCanEdit is false; update is refused even with
        // its current stamp.
        page = page(web, "GET", "/jsp/props.faces", "objIds", "33", "actId", "61");
        assertFalse(page.getCanEdit());
        fc = web.post("/jsp/props.faces", "objIds", "33", "actId", "61", "ts", page.getLastUpdateTS());
        page = new Page();
        page.title = "mine";
        page.update();
        assertEquals("You have no right to edit this object.", Web.messages(fc));
        // None of the three refused updates changed what is stored.
        assertEquals("R2", Web.stored(32).getTitle());
        assertEquals("R3", Web.stored(33).getTitle());

        // without an action id: a fatal message, or the application service's error page
        fc = web.get("/jsp/props.faces", "objIds", "31");
        // Without "actId", init only adds a fatal message.
        new Page().init(web.request());
        assertEquals("The request names no client action.", Web.messages(fc));
        // With a "service" parameter, init completes the response with a form that posts to
        // service=error, carrying errMsg and the request's objIds.
        fc = web.get("/jsp/props.faces", "objIds", "31", "service", "/svc/app.jsp");
        new Page().init(web.request());
        assertTrue(fc.getResponseComplete());
        assertTrue(web.body(), web.body().contains("<form action=\"/svc/app.jsp?service=error\""));
        assertTrue(web.body(), web.body().contains("name=\"errMsg\" value=\"The request names no client action.\""));
        assertTrue(web.body(), web.body().contains("name=\"objIds\" value=\"31\""));
    }

    @Test
    public void actionSetPagesWalkTheSequenceThroughTheDeltaStore() throws Exception {
        Web web = Web.ann();
        // The returned id names a delta store for object 31 and is passed as "deltaId" on every
        // page of the set.
        String delta = Web.setDeltaStore(web, 31);
        String[] first = {"objIds", "31", "actId", "61", "ctx", "multipage", "deltaId", delta};
        Page page = page(web, "GET", "/jsp/props.faces", first);
        // In a multipage set the bean reports the delta id as its temporary object and has no
        // update stamp.
        assertEquals(delta, page.getTempObjectID());
        assertNull(page.getLastUpdateTS());
        assertTrue(page.getHasNextActionInSet());
        page = new Page();
        // Updating the first page of the set writes no stored object (31 stays R1); the body sends
        // the browser on to rename.faces with the same deltaId and actId 62.
        web.post("/jsp/props.faces", first);
        page.title = "first page";
        page.update();
        assertTrue(web.body(), web.body().contains("\"../../app/jsp/rename.faces?cafWebSesInit=true"));
        assertTrue(web.body(), web.body().contains("deltaId=" + delta + "\\u0026actId=62\";"));
        assertEquals("R1", Web.stored(31).getTitle());

        String[] second = {"objIds", "31", "actId", "62", "ctx", "multipage", "deltaId", delta};
        page = page(web, "GET", "/jsp/rename.faces", second);
        // The second page sees the title the first page put into the delta store.
        assertEquals("first page", page.getInfoObject().getTitle());
        // previousAction points the body back to props.faces with actId 61 and the same delta
        // store.
        page(web, "POST", "/jsp/rename.faces", second).previousAction();
        assertTrue(web.body(), web.body().contains("deltaId=" + delta + "\\u0026actId=61\";"));
        assertTrue(web.body(), web.body().contains("\"../../app/jsp/props.faces?cafWebSesInit=true"));
        // Updating the last page of the set writes the object for real and reports 'done' with its
        // own action id 62.
        FacesContext fc = web.post("/jsp/rename.faces", second);
        page = new Page();
        page.title = "last page";
        page.update();
        assertEquals("", Web.messages(fc));
        assertTrue(web.body(), web.body().contains("onDoneOrCancel( 'done', '62' )"));
        assertEquals("last page", Web.stored(31).getTitle());

        // cancelled, a set's delta store is deleted
        delta = Web.setDeltaStore(web, 32);
        page = page(web, "GET", "/jsp/props.faces", "objIds", "32", "actId", "61", "ctx", "multipage", "deltaId", delta);
        // Cancelling reports 'cancel' with the action id and deletes the set's delta store.
        page.cancel();
        assertTrue(web.body(), web.body().contains("onDoneOrCancel( 'cancel', '61' )"));
        // Queried as Administrator so that an empty result means the delta object is gone, and not
        // merely out of ann's sight.
        assertTrue(Web.store(Web.logon("Administrator", "secret"))
                .query("SELECT * FROM CI_INFOOBJECTS, CI_SYSTEMOBJECTS WHERE SI_ID = " + delta).isEmpty());
    }

    @Test
    public void contentPageDropsTheSessionStateOfTheContentPageBefore() throws Exception {
        Web web = Web.ann();
        // The session attribute is keyed by the page's path, here set by hand after the first
        // init.
        web.get("/jsp/calendar.faces", "objIds", "40", "actId", "61");
        new Content().init(web.request());
        web.request().getSession().setAttribute("/jsp/calendar.faces", "model of 40");
        web.get("/jsp/calendar.faces", "objIds", "40", "actId", "61");
        // Initialising the same page again keeps that page's session state.
        new Content().init(web.request());
        assertEquals("model of 40", web.session("/jsp/calendar.faces"));
        web.get("/jsp/other.faces", "objIds", "31", "actId", "61");
        // A content bean on another path drops the earlier page's attribute and records its own
        // path first in the "blowAway" array.
        Content other = new Content();
        other.init(web.request());
        assertEquals("R1", other.getInfoObject().getTitle());
        assertNull(web.session("/jsp/calendar.faces"));
        assertEquals("/jsp/other.faces", ((String[]) web.session("blowAway"))[0]);
    }
}
