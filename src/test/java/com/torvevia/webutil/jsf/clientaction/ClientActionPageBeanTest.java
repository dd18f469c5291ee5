/*
 * Drives client-action page beans through the Web helper's GET and POST calls. Each test issues a
 * GET, calls init on a bean with that request, then issues a POST and calls update, cancel or
 * previousAction on the same bean or a new one. It then checks the script written to the response
 * body, the faces messages, and what Web.stored reads back from the repository. The order get,
 * init, post, action matters because the action works on the request made by the latest call.
 * Titled sets every object's title in setObjectProperties and can first run a step, which the bulk
 * test uses to change an object's owner in the middle of an update.
 */
package com.torvevia.webutil.jsf.clientaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.torvevia.webutil.jsf.Web;

import java.util.Iterator;

import javax.faces.component.UICommand;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** C11: client-action page beans with their action models, against the stand-in server. */
public class ClientActionPageBeanTest {
    /**
     * Later tests assert original titles such as R1 again after earlier tests renamed them, so
     * they rely on Web.start running before each test rather than once per class.
     */
    @Before
    public void start() { Web.start(); }

    @AfterClass
    public static void stop() { Web.stop(); }

    /**
     * A unit of work that may throw any checked exception, so Titled can run repository changes
     * inside setObjectProperties.
     */
    interface Step { void run() throws Exception; }

    /** A page whose form sets the title of its objects, with a step run while it is updated. */
    public static class Titled extends BackingPageBean {
        /**
         * Written to every object of the page in setObjectProperties and passed on as is, null
         * included.
         */
        String title;
        /**
         * Optional step, run at the start of the next setObjectProperties call and then cleared.
         */
        Step meanwhile;

        protected void setObjectProperties() throws SDKException {
            // setObjectProperties may only throw SDKException, so any checked failure of the step
            // is wrapped in an unchecked IllegalStateException.
            try {
                if (meanwhile != null) meanwhile.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Cleared so that a second update on the same bean does not repeat the step.
            meanwhile = null;
            // The raw Iterator needs each element cast; on a bulk page every object named in
            // objIds gets the same title.
            for (Iterator i = getInfoObjects().iterator(); i.hasNext();) ((IInfoObject) i.next()).setTitle(title);
        }
    }

    @Test
    public void existingObjectIsEditedThroughItsBindingAndUpdated() throws Exception {
        Web web = Web.ann();
        BackingPageBean page = new BackingPageBean();
        // Object 31 with action 61; init reads the request this GET built.
        web.get("/jsp/props.faces", "objIds", "31", "actId", "61");
        page.init(web.request());
        assertEquals("Properties", page.getDisplayName());
        assertTrue(page.getCanEdit());
        assertEquals("R1", page.getInfoObject().getTitle());

        // The post carries the page's shown time stamp as ts, which update compares with the
        // stored object.
        FacesContext fc = web.post("/jsp/props.faces", "objIds", "31", "actId", "61", "ts", page.getLastUpdateTS());
        page.getInfoObject().setTitle("R1 renamed");
        // On success update returns an empty outcome, adds no message, writes the closing callback
        // script and completes the response.
        assertEquals("", page.update());
        assertEquals("", Web.messages(fc));
        assertTrue(fc.getResponseComplete());
        assertTrue(web.body(), web.body().contains("src='../../app/js/callback.js'"));
        // The done callback names the action id 61 taken from the request.
        assertTrue(web.body(), web.body().contains("onDoneOrCancel( 'done', '61' )"));
        assertEquals("R1 renamed", Web.stored(31).getTitle());
    }

    @Test
    public void updateIsRefusedWithoutTheRightOrAfterAChangeAndCancelOrApplyEndsThePage() throws Exception {
        Web web = Web.ann();
        BackingPageBean page = new BackingPageBean();
        web.get("/jsp/props.faces", "objIds", "33", "actId", "61");
        page.init(web.request());
        // This user may not edit object 33, so the update below only adds the message and the
        // stored title stays R3.
        assertFalse(page.getCanEdit());
        FacesContext fc = web.post("/jsp/props.faces", "objIds", "33", "actId", "61");
        page.getInfoObject().setTitle("mine");
        page.update();
        assertEquals("You have no right to edit this object.", Web.messages(fc));
        assertEquals("R3", Web.stored(33).getTitle());

        page = new BackingPageBean();
        web.get("/jsp/props.faces", "objIds", "32", "actId", "61");
        page.init(web.request());
        // Kept for the later post made by a bean that is never initialized.
        String shown = page.getLastUpdateTS();
        // An administrator commits a change to object 32 after the page was opened, so its stored
        // state no longer matches what the page was shown with.
        IInfoStore admin = Web.admin();
        IInfoObjects r2 = admin.query("SELECT * FROM CI_INFOOBJECTS WHERE SI_ID = 32");
        ((IInfoObject) r2.get(0)).setDescription("changed meanwhile");
        admin.commit(r2);
        // This post has no ts, yet the bean initialized before the change still reports the
        // conflict.
        fc = web.post("/jsp/props.faces", "objIds", "32", "actId", "61");
        page.getInfoObject().setTitle("late");
        page.update();
        assertEquals("The object 32 was changed by another user after it was opened.", Web.messages(fc));
        // a page bean made on the post checks the time stamps the page was shown with
        BackingPageBean made = new BackingPageBean();
        fc = web.post("/jsp/props.faces", "objIds", "32", "actId", "61", "ts", shown);
        made.getInfoObject().setTitle("late");
        made.update();
        assertEquals("The object 32 was changed by another user after it was opened.", Web.messages(fc));
        // Neither late title reached the repository.
        assertEquals("R2", Web.stored(32).getTitle());

        web.post("/jsp/props.faces", "objIds", "32", "actId", "61");
        // cancel writes the same callback script with 'cancel' in place of 'done'.
        page.cancel();
        assertTrue(web.body(), web.body().contains("src='../../app/js/callback.js'"));
        assertTrue(web.body(), web.body().contains("onDoneOrCancel( 'cancel', '61' )"));

        page = new BackingPageBean();
        web.get("/jsp/props.faces", "objIds", "34", "actId", "61");
        page.init(web.request());
        web.post("/jsp/props.faces", "objIds", "34", "actId", "61");
        UICommand apply = new UICommand();
        apply.setId("applyButton");
        page.getInfoObject().setTitle("R4 applied");
        page.update(new ActionEvent(apply));
        assertTrue(web.body(), web.body().contains("window.location = \"../../app/jsp/props.faces?ses="));
        assertTrue(web.body(), web.body().contains("actId=61\\u0026showApply=true\""));
        assertEquals("R4 applied", Web.stored(34).getTitle());
    }

    @Test
    public void actionSetPagesKeepTheirChangesInTheDeltaStoreUntilTheLastPage() throws Exception {
        Web web = Web.ann();
        // The returned delta store id is passed to every page of the set as deltaId.
        String delta = Web.setDeltaStore(web, 31);
        String[] first = {"objIds", "31", "actId", "61", "ctx", "multipage", "deltaId", delta};
        Titled page = new Titled();
        web.get("/jsp/props.faces", first);
        page.init(web.request());
        assertEquals(delta, page.getTempObjectID());
        // Action 61 opens the set, so it has a next action but no previous one.
        assertTrue(page.getHasNextActionInSet());
        assertFalse(page.getHasPreviousActionInSet());
        FacesContext fc = web.post("/jsp/props.faces", first);
        page.title = "first page";
        // A page that is not the last redirects to the next action's page, rename.faces with actId
        // 62 and the same deltaId, and keeps the title in the delta store, so the repository still
        // holds R1.
        page.update();
        assertEquals("", Web.messages(fc));
        assertTrue(web.body(), web.body().contains("\"../../app/jsp/rename.faces?"));
        assertTrue(web.body(), web.body().contains("deltaId=" + delta));
        assertTrue(web.body(), web.body().contains("actId=62\";"));
        assertEquals("R1", Web.stored(31).getTitle());

        String[] second = {"objIds", "31", "actId", "62", "ctx", "multipage", "deltaId", delta};
        page = new Titled();
        web.get("/jsp/rename.faces", second);
        page.init(web.request());
        // The second page reads the first page's title back from the delta store.
        assertEquals("first page", page.getInfoObject().getTitle());
        assertTrue(page.getHasPreviousActionInSet());
        FacesContext back = web.post("/jsp/rename.faces", second);
        // previousAction redirects to props.faces with actId 61, the same deltaId and
        // cafWebSesInit=true, and completes the response.
        page.previousAction();
        assertTrue(back.getResponseComplete());
        assertTrue(web.body(), web.body().contains("\"../../app/jsp/props.faces?cafWebSesInit=true"));
        assertTrue(web.body(), web.body().contains("deltaId=" + delta));
        assertTrue(web.body(), web.body().contains("actId=61\";"));

        fc = web.post("/jsp/rename.faces", second);
        page.title = "last page";
        // Only on the last page does update commit to the repository; afterwards a query for the
        // delta store's id finds nothing.
        page.update();
        assertEquals("", Web.messages(fc));
        assertTrue(web.body(), web.body().contains("onDoneOrCancel( 'done', '62' )"));
        assertEquals("last page", Web.stored(31).getTitle());
        assertTrue(Web.admin().query("SELECT * FROM CI_INFOOBJECTS, CI_SYSTEMOBJECTS WHERE SI_ID = " + delta).isEmpty());

        // cancelled on its first page, a set's delta store goes, and the popup is closed
        delta = Web.setDeltaStore(web, 32);
        page = new Titled();
        web.get("/jsp/props.faces", "objIds", "32", "actId", "61", "ctx", "multipage", "deltaId", delta);
        page.init(web.request());
        web.post("/jsp/props.faces", "objIds", "32", "actId", "61", "ctx", "multipage", "deltaId", delta);
        page.cancel();
        assertTrue(web.body(), web.body().contains("src='../../app/js/callback.js'"));
        assertTrue(web.body(), web.body().contains("onDoneOrCancel( 'cancel', '61' )"));
        assertTrue(Web.admin().query("SELECT * FROM CI_INFOOBJECTS, CI_SYSTEMOBJECTS WHERE SI_ID = " + delta).isEmpty());
    }

    @Test
    public void bulkUpdateStoresWhatItMayAndPostsTheFailuresToTheResultsPage() throws Exception {
        Web web = Web.ann();
        // One delta store for three objects, updated from the last page of the set, so update
        // commits all of them.
        String delta = Web.setDeltaStore(web, 31, 32, 34);
        String[] last = {"objIds", "31,32,34", "actId", "62", "ctx", "multipage", "deltaId", delta};
        Titled page = new Titled();
        web.get("/jsp/rename.faces", last);
        page.init(web.request());
        assertTrue(page.getCanEdit());
        FacesContext fc = web.post("/jsp/rename.faces", last);
        page.title = "bulk";
        // Runs inside setObjectProperties, after init found the page editable, and gives object 32
        // to owner 12, which takes this user's edit right on it away.
        page.meanwhile = new Step() {
            public void run() throws Exception { // the administrator takes R2 over
                IInfoStore admin = Web.admin();
                IInfoObjects r2 = admin.query("SELECT * FROM CI_INFOOBJECTS WHERE SI_ID = 32");
                ((IInfoObject) r2.get(0)).properties().setProperty("SI_OWNERID", Integer.valueOf(12));
                admin.commit(r2);
            }
        };
        // Objects 31 and 34 are stored and 32 is not, yet no faces message is added; the failure
        // goes to the results page instead.
        page.update();
        assertEquals("", Web.messages(fc));
        assertTrue(fc.getResponseComplete());
        assertEquals("bulk", Web.stored(31).getTitle());
        assertEquals("R2", Web.stored(32).getTitle());
        assertEquals("bulk", Web.stored(34).getTitle());
        String body = web.body();
        // Failures are posted to bulkresults.faces as numbered failedObjName and failedObjReason
        // fields starting at 0; with one failure, index 1 never appears.
        assertTrue(body, body.contains("<form action=\"/app/jsp/common/bulkresults.faces\""));
        assertTrue(body, body.contains("name=\"failedObjName0\" value=\"bulk\""));
        assertTrue(body, body.contains("name=\"failedObjReason0\" value=\"You have no right to edit the object "));
        // The reason quotes the title bulk, whose apostrophe appears as &#39; with its ampersand
        // escaped again as &amp;.
        assertTrue(body, body.contains("bulk&amp;#39; (id - 32)\""));
        assertFalse(body, body.contains("failedObjName1"));
        // The delta store is removed even though one object failed.
        assertTrue(Web.admin().query("SELECT * FROM CI_INFOOBJECTS, CI_SYSTEMOBJECTS WHERE SI_ID = " + delta).isEmpty());

        // a page bean made on the post (as a request-scoped managed bean is) stores all and closes
        page = new Titled();
        // No GET or init comes first; objIds 31,34 reach the bean only through this post.
        fc = web.post("/jsp/props.faces", "objIds", "31,34", "actId", "61");
        page.title = "both";
        page.update();
        assertEquals("", Web.messages(fc));
        assertTrue(web.body(), web.body().contains("onDoneOrCancel( 'done', '61' )"));
        assertEquals("both", Web.stored(34).getTitle());
    }

    /** A page that creates a folder. */
    public static class NewFolder extends ClientActionPageBean implements ICreateActionBean {
        public String getObjectKind() { return "Folder"; }
        protected String getResourceBundleName() { return "com.torvevia.webutil.jsf.Strings"; }
    }

    /** A page that acts on no object. */
    public static class NoObject extends BackingPageBean implements INoExistingObjectBean {
    }

    @Test
    public void createAndNoObjectPagesAndMissingParameters() throws Exception {
        Web web = Web.ann();
        NewFolder page = new NewFolder();
        // A create page takes containerId instead of objIds; a new object has no time stamp, so
        // getLastUpdateTS is empty.
        web.get("/jsp/props.faces", "containerId", "30", "actId", "61");
        page.init(web.request());
        assertTrue(page.getCanEdit());
        assertEquals("", page.getLastUpdateTS());
        FacesContext fc = web.post("/jsp/props.faces", "containerId", "30", "actId", "61");
        page.getInfoObject().setTitle("Plans");
        // The id is read before update, and Web.stored finds the object under it afterwards, so
        // the id is fixed before the commit.
        int id = page.getInfoObjectID();
        page.update();
        assertEquals("", Web.messages(fc));
        assertTrue(web.body(), web.body().contains("onDoneOrCancel( 'done', '61' )"));
        IInfoObject created = Web.stored(id);
        assertEquals("Plans", created.getTitle());
        // The created object's parent is the containerId 30 from the request.
        assertEquals(30, created.getParentID());

        // a no-object page has an action sequence but no objects
        NoObject none = new NoObject();
        web.get("/jsp/props.faces", "actId", "61");
        none.init(web.request());
        assertTrue(none.getCanEdit());
        assertNull(none.getInfoObject());
        assertEquals("Properties", none.getDisplayName());

        // an existing-object page without objIds, and a create page under no container, report
        // the fault on the application service's error page
        BackingPageBean missing = new BackingPageBean();
        // The service parameter names the error page, and the posted form's action is that path
        // relative to the page, ../../svc/app.jsp.
        web.get("/jsp/props.faces", "actId", "61", "service", "/svc/app.jsp");
        missing.init(web.request());
        assertTrue(web.body(), web.body().contains("<form action=\"../../svc/app.jsp\""));
        assertTrue(web.body(), web.body().contains("name=\"errMsg\" value=\"The request parameter objIds is missing.\""));
        // containerId 0 gives the create page no container, which init reports as a retrieval
        // failure on the same error page.
        web.get("/jsp/props.faces", "actId", "61", "containerId", "0", "service", "/svc/app.jsp");
        new NewFolder().init(web.request());
        assertTrue(web.body(), web.body().contains("value=\"The objects could not be retrieved from the repository"));
    }
}
