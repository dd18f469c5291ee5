/*
 * Tests an object's title and description page and a page that creates a PDF object under a parent
 * folder, using the same GET, init, POST and update cycle. Props and NewPdf supply labels and the
 * resource bundle; NewPdf also supplies the object kind and a parent id the test can change. The
 * tests check that overlong values are cut when stored, that creation redirects to the service
 * page and that an empty title or a parent without the add right is refused. They also check that
 * a refused new-object form keeps its entered title on the next init.
 */
package com.torvevia.webutil.jsf.clientaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.torvevia.webutil.jsf.Web;
import com.torvevia.webutil.jsf.model.NewInfoObjectBean;

import java.util.Arrays;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** C12: the title and description page of an object, and the page that makes a new object under a parent. */
public class PropertiesAndNewObjectTest {
    /**
     * Bundle both page classes return for their messages.
     */
    static final String STRINGS = "com.torvevia.webutil.jsf.Strings";

    @Before
    public void start() { Web.start(); }

    @AfterClass
    public static void stop() { Web.stop(); }

    public static class Props extends InfoObjectPropertiesBean {
        public String getTitleLabel() { return "Name"; }
        protected String getResourceBundleName() { return STRINGS; }
    }

    public static class NewPdf extends NewInfoObjectBean {
        /**
         * Parent id of the new object; this user may add under 30 but not under 23.
         */
        int parent = 30;
        protected String getObjKind(HttpServletRequest request) { return "CrystalEnterprise.Pdf"; }
        protected int getParentID(HttpServletRequest request) { return parent; }
        public String getTitleLabel() { return "Title"; }
        protected String getResourceBundleName() { return STRINGS; }
    }

    /**
     * Builds a string of length copies of c, used to exceed the stored length limits.
     */
    static String text(char c, int length) {
        char[] chars = new char[length];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    public void titleAndDescriptionAreEditedAndANewObjectIsMadeUnderItsParent() throws Exception {
        Web web = Web.ann();
        Props props = new Props();
        web.get("/jsp/props.faces", "objIds", "31", "actId", "61");
        props.init(web.request());
        assertEquals("R1", props.getTitle());
        assertEquals("one", props.getDescription());
        FacesContext fc = web.post("/jsp/props.faces", "objIds", "31", "actId", "61");
        // The 300 and 1100 characters are stored without any message as 255 and 1024.
        props.setTitle(text('t', 300));
        props.setDescription(text('d', 1100));
        props.update();
        assertFalse(fc.getMessages().hasNext());
        IInfoObject r1 = Web.stored(31);
        assertEquals(text('t', 255), r1.getTitle());
        assertEquals(text('d', 1024), r1.getDescription());

        NewPdf page = new NewPdf();
        web.get("/jsp/new.faces", "service", "/svc/app.jsp");
        page.init(web.request());
        // The GET has no objIds or containerId; the kind and parent come from the overrides.
        assertTrue(page.getCanCreate());
        assertEquals("", page.getTitle());
        fc = web.post("/jsp/new.faces", "service", "/svc/app.jsp");
        page.setTitle("Budget");
        page.setDescription("for next year");
        page.update();
        assertFalse(fc.getMessages().hasNext());
        int id = page.getNewInfoObject().getID();
        assertTrue(web.body(), web.body().contains("window.location = \"/svc/app.jsp?service=objurl\\u0026kind=Pdf\\u0026objId=" + id + "\\u0026tab=properties\";"));
        IInfoObject created = Web.stored(id);
        assertEquals("Budget", created.getTitle());
        assertEquals("for next year", created.getDescription());
        assertEquals(30, created.getParentID());
    }

    @Test
    public void emptyTitleAndAParentWithoutTheAddRightAreRefusedAndTheFormIsKept() throws Exception {
        Web web = Web.ann();
        Props props = new Props();
        web.get("/jsp/props.faces", "objIds", "32", "actId", "61");
        props.init(web.request());
        FacesContext fc = web.post("/jsp/props.faces", "objIds", "32", "actId", "61");
        // A title of a single space counts as empty, so the save fails with a message and the
        // stored title stays R2.
        props.setTitle(" ");
        props.update();
        assertEquals("The object could not be saved. ", ((javax.faces.application.FacesMessage) fc.getMessages().next()).getSummary());
        assertEquals("R2", Web.stored(32).getTitle());

        NewPdf page = new NewPdf();
        // With parent 23 this user may not add, so getCanCreate is false.
        page.parent = 23;
        web.get("/jsp/new.faces");
        page.init(web.request());
        assertFalse(page.getCanCreate());
        fc = web.post("/jsp/new.faces");
        page.setTitle("Not here");
        page.update();
        // The message names the entered title and the id the new object was already given before
        // the refusal.
        assertEquals("You have no right to add objects to the folder of the object 'Not here' (id - "
                + page.getNewInfoObject().getID() + ")", Web.messages(fc));
        // the next initialization keeps what was entered
        web.get("/jsp/new.faces");
        page.init(web.request());
        assertEquals("Not here", page.getTitle());
    }
}
