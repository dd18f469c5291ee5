/*
 * Loads a repository from utils/data.json, logs on ann and bob, and checks ClientUtils' InfoStore
 * helpers against the ids, names and groups in that data. The areas covered are object look-ups,
 * right checks (direct and inside a JSF request), the administrators check, unique name creation
 * and locale mapping. Two tests start their own WebRig server, whose servlet calls ClientUtils and
 * writes the results as one space-separated line that is compared with the expected text. Sessions
 * and the store are created once in logon() and shared by every test, so editing the data file
 * changes many expectations at once.
 */
package com.torvevia.webutil;

import static org.junit.Assert.*;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.Repository;
import com.torvevia.webutil.clientaction.ActionHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.sun.faces.application.ApplicationFactoryImpl;
import com.sun.faces.context.ExternalContextImpl;
import com.sun.faces.context.FacesContextImpl;
import com.sun.faces.lifecycle.LifecycleImpl;
import com.sun.faces.renderkit.RenderKitFactoryImpl;

import javax.faces.FactoryFinder;
import javax.faces.context.FacesContext;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

/** ClientUtils' InfoStore look-ups, rights, administrators check, unique names and locales, on the stand-in server. */
public class ClientUtilsServerTest {

    /**
     * Logon session whose user passes the administrators and owner checks in these tests.
     */
    private static IEnterpriseSession ann;
    /**
     * Logon session whose user passes the plain right checks but fails the administrators and
     * user-specific ones.
     */
    private static IEnterpriseSession bob;
    /**
     * ann's InfoStore; every look-up through it sees the repository with ann's rights.
     */
    private static IInfoStore store;

    @BeforeClass
    public static void logon() throws Exception {
        // Must run before any logon, since the session manager and all queries read the loaded
        // data.
        Repository.load("utils/data.json");
        ann = CrystalEnterprise.getSessionMgr().logon("ann", "a");
        bob = CrystalEnterprise.getSessionMgr().logon("bob", "b");
        store = ClientUtils.getInfoStore(ann);
    }

    /** A web request of a logged-on user: its locale, an InfoStore look-up, the administrators check. */
    @Test
    public void requestOfALoggedOnUser() throws Exception {
        WebRig server = new WebRig().servlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                try {
                    // With ann's session the body starts with "de" although the browser asks for
                    // fr-CA; with bob's session and with none it starts with "fr".
                    Locale locale = ClientUtils.getLocale(req);
                    // The requests carry the serialized session in "ses" together with appKind.
                    IEnterpriseSession es = ActionHelper.getEnterpriseSession(req);
                    IInfoObject folder = ClientUtils.queryInfoObject(ClientUtils.getInfoStore(es), 50, "SI_ID, SI_NAME");
                    resp.getWriter().write(locale + " " + folder.getTitle() + " " + ClientUtils.isLogonUserInAdministrators(req, es));
                } catch (SDKException e) {
                    resp.getWriter().write(ClientUtils.getLocale(req) + " " + e.getMessage());
                }
            }
        }), "/*").start();
        try {
            Map french = Collections.singletonMap("Accept-Language", "fr-CA");
            assertEquals("de Reports true", server.send("GET", "/app/?appKind=adm&ses=" + ann.getSerializedSession(), null, null, french).body);
            assertEquals("fr Reports false", server.send("GET", "/app/?appKind=adm&ses=" + bob.getSerializedSession(), null, null, french).body);
            // Only the prefix is checked, because the exception message follows it.
            assertTrue(server.send("GET", "/app/?appKind=adm", null, null, french).body.startsWith("fr "));
        } finally {
            server.stop();
        }
    }

    @Test
    public void lookUps() throws Exception {
        assertEquals("Reports", ClientUtils.queryInfoObject(store, 50, "SI_NAME").getTitle());
        // A negative id and an id absent from the data both throw InvalidObjectID.
        int[] bad = { -1, 9999 };
        for (int i = 0; i < bad.length; i++) {
            try {
                ClientUtils.queryInfoObject(store, bad[i], "SI_ID");
                fail();
            } catch (SDKException.InvalidObjectID expected) {
            }
        }
        // The unknown id 9999 is dropped, so three of the four come back, sorted by name
        // descending: "Sales(1)", "Sales", "Plan".
        IInfoObjects objs = ClientUtils.queryInfoObjects(store, Arrays.asList(new Integer[] { Integer.valueOf(51),
                Integer.valueOf(53), Integer.valueOf(9999), Integer.valueOf(52) }), "SI_ID, SI_NAME", "ORDER BY SI_NAME DESC");
        assertEquals(3, objs.size());
        assertEquals("Sales(1) Sales Plan", ((IInfoObject) objs.get(0)).getTitle() + " " + ((IInfoObject) objs.get(1)).getTitle()
                + " " + ((IInfoObject) objs.get(2)).getTitle());
        // The search goes by id; an absent id or a null collection gives null.
        assertEquals("Plan", ClientUtils.findObjectInCollection(objs, 53).getTitle());
        assertNull(ClientUtils.findObjectInCollection(objs, 50));
        assertNull(ClientUtils.findObjectInCollection(null, 50));
        assertEquals(1, ClientUtils.queryInfoObjects(store, Collections.singleton(Integer.valueOf(60)), "SI_ID").size());
        // An empty id collection yields null, not an empty result.
        assertNull(ClientUtils.queryInfoObjects(store, new ArrayList(), "SI_ID"));
        try {
            ClientUtils.queryInfoObjects(store, Collections.singleton(Integer.valueOf(-2)), "SI_ID");
            fail();
        } catch (SDKException.InvalidObjectID expected) {
        }
        try {
            // An empty property list is refused before any query.
            ClientUtils.queryInfoObjects(store, Collections.singleton(Integer.valueOf(2)), "");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // In this data "Sales" is an application object and "Sales(1)" a system object, "Plan" is
        // neither, and null counts as neither.
        assertTrue(ClientUtils.isApplicationObject((IInfoObject) objs.get(1)));
        assertFalse(ClientUtils.isApplicationObject((IInfoObject) objs.get(0)) || ClientUtils.isApplicationObject((IInfoObject) objs.get(2))
                || ClientUtils.isApplicationObject(null));
        assertTrue(ClientUtils.isSystemObject((IInfoObject) objs.get(0)));
        assertFalse(ClientUtils.isSystemObject((IInfoObject) objs.get(1)) || ClientUtils.isSystemObject(null));
    }

    /** Plain rights through groups; user-specific ones only for the owner; owner rights; no object, no owner, no session. */
    @Test
    public void objectRights() throws Exception {
        // Folder 50 is read through each user's own store so that each object is checked with its
        // session's rights; SI_OWNERID is queried for the owner checks.
        IInfoObject annFolder = ClientUtils.queryInfoObject(store, 50, "SI_ID, SI_OWNERID");
        IInfoObject bobFolder = ClientUtils.queryInfoObject(ClientUtils.getInfoStore(bob), 50, "SI_ID, SI_OWNERID");
        // Right 3 passes for both users without the flag, but with it set only ann keeps it; right
        // 6 fails for ann unless 0x20000006 is asked with the flag.
        assertTrue(ClientUtils.ObjectHasRight(annFolder, ann, 3, false));
        assertTrue(ClientUtils.ObjectHasRight(bobFolder, bob, 3, false));
        assertTrue(ClientUtils.ObjectHasRight(annFolder, ann, 3, true));
        assertFalse(ClientUtils.ObjectHasRight(bobFolder, bob, 3, true));
        assertFalse(ClientUtils.ObjectHasRight(annFolder, ann, 6, false));
        assertTrue(ClientUtils.ObjectHasRight(annFolder, ann, 0x20000006, true));
        assertFalse(ClientUtils.ObjectHasRight(bobFolder, bob, 0x20000006, false));
        // A null session gives false, whereas a null object gives true.
        assertFalse(ClientUtils.ObjectHasRight(annFolder, null, 3, true));
        assertTrue(ClientUtils.ObjectHasRight(null, ann, 6, true));
        // Object 60 passes right 3 with the flag set but not right 6.
        IInfoObject noOwner = ClientUtils.queryInfoObject(ClientUtils.getInfoStore(bob), 60, "SI_ID");
        assertTrue(ClientUtils.ObjectHasRight(noOwner, bob, 3, true));
        assertFalse(ClientUtils.ObjectHasRight(noOwner, bob, 6, true));
    }

    /** In a JSF request: the right, or the owner right for the owner, of the request's user; no session, no rights. */
    @Test
    public void objectRightsInAFacesRequest() throws Exception {
        // FactoryFinder needs these factories before a FacesContextImpl can be built;
        // releaseFactories in finally removes them again for later tests.
        FactoryFinder.setFactory(FactoryFinder.APPLICATION_FACTORY, ApplicationFactoryImpl.class.getName());
        FactoryFinder.setFactory(FactoryFinder.RENDER_KIT_FACTORY, RenderKitFactoryImpl.class.getName());
        WebRig server = new WebRig().servlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // Building the context makes it the thread's current FacesContext, so
                // objectHasRight finds the request's user without a session argument; release in
                // finally clears it.
                FacesContext faces = new FacesContextImpl(new ExternalContextImpl(getServletContext(), req, resp), new LifecycleImpl());
                try {
                    IInfoObject folder = ClientUtils.queryInfoObject(store, 50, "SI_ID, SI_OWNERID");
                    // Each call gives a right and its owner form; "true true false" means ann
                    // passes for 6 and for 3 but not for 21.
                    resp.getWriter().write(ClientUtils.objectHasRight(folder, 6, 0x20000006) + " "
                            + ClientUtils.objectHasRight(folder, 3, 0x20000006) + " " + ClientUtils.objectHasRight(folder, 21, 0x20000015));
                } catch (SDKException e) {
                    throw new IOException(e);
                } finally {
                    faces.release();
                }
            }
        }), "/*").start();
        try {
            assertEquals("true true false", server.get("/app/?appKind=adm&ses=" + ann.getSerializedSession(), null).body);
            // Without a session every check is false, even for rights ann has.
            assertEquals("false false false", server.get("/app/?appKind=adm", null).body);
        } finally {
            server.stop();
            FactoryFinder.releaseFactories();
        }
    }

    /** Administrators: 12 and 2 themselves, members of 2 through nested groups; 1, 0 and unknown ids never. */
    @Test
    public void administrators() throws Exception {
        // A fresh Administrator logon; a null request is accepted.
        assertTrue(ClientUtils.isLogonUserInAdministrators(null, CrystalEnterprise.getSessionMgr().logon("Administrator", "secret")));
        // The ids and group nesting come from data.json, so membership changes there change these
        // results.
        assertTrue(ClientUtils.isInAdministrators(store, 2));
        assertTrue(ClientUtils.isInAdministrators(store, 30));
        assertTrue(ClientUtils.isInAdministrators(store, 40));
        assertFalse(ClientUtils.isInAdministrators(store, 41));
        assertFalse(ClientUtils.isInAdministrators(store, 31));
        assertFalse(ClientUtils.isInAdministrators(store, 1));
        assertFalse(ClientUtils.isInAdministrators(store, 0));
        assertFalse(ClientUtils.isInAdministrators(store, 9999));
        assertFalse(ClientUtils.isLogonUserInAdministrators(null, bob));
    }

    /** New titles avoid the folder's titles and each other; names with wildcards, brackets and quotes are matched exactly. */
    @Test
    public void uniqueNames() throws Exception {
        // A name already in folder 50 gets the first free "(n)": "Sales" and "Sales(1)" exist, so
        // "Sales(2)". "O'Brien 5" stays unchanged, so "%" in another name is not treated as a
        // wildcard.
        assertEquals("[Sales(2), Plan(1), New, [draft] Q1(1), O'Brien 50%(1), O'Brien 5]",
                Arrays.asList(ClientUtils.createUniqueNames(store, new String[] { "Sales", "Plan", "New", "[draft] Q1",
                        "O'Brien 50%", "O'Brien 5" }, 50, null)).toString());
        // {0} is filled with " (n) " or a single space and {1} with the name; the two "Plan"
        // inputs get (2) and (3), avoiding each other as well as the folder.
        assertEquals("[Copy (2) of Plan, Copy (3) of Plan, Copy of Sales(1), Copy of O'Brien 50%]", Arrays.asList(ClientUtils.createUniqueNames(store,
                new String[] { "Plan", "Plan", "Sales(1)", "O'Brien 50%" }, 50, "Copy{0}of {1}")).toString());
        assertEquals("[Plan  ]", Arrays.asList(ClientUtils.createUniqueNames(store, new String[] { "Plan" }, 50, "{1} copy")).toString());
        // Folder 60 has no "Sales", so the name is kept.
        assertEquals("[Sales]", Arrays.asList(ClientUtils.createUniqueNames(store, new String[] { "Sales" }, 60, null)).toString());
    }

    /** The installed locale closest to a locale, as a string; Chinese regions map to zh_TW or zh_CN. */
    @Test
    public void validLocaleStrings() {
        // Germany maps to the language alone, France keeps its region, Canadian French falls back
        // to fr, and Hong Kong Chinese, Japanese and null all end at en.
        assertEquals("de", ClientUtils.getValidLocaleString(Locale.GERMANY));
        assertEquals("fr_FR", ClientUtils.getValidLocaleString(Locale.FRANCE));
        assertEquals("fr", ClientUtils.getValidLocaleString(Locale.CANADA_FRENCH));
        assertEquals("zh_TW", ClientUtils.getValidLocaleString(Locale.TAIWAN));
        assertEquals("zh_CN", ClientUtils.getValidLocaleString(Locale.CHINA));
        assertEquals("en", ClientUtils.getValidLocaleString(new Locale("zh", "HK")));
        assertEquals("en", ClientUtils.getValidLocaleString(Locale.JAPAN));
        assertEquals("en", ClientUtils.getValidLocaleString(null));
    }
}
