/*
 * Runs ActionHelper and ActionGrouping against a logged-on InfoStore. The assertions expect
 * session and locale lookup from a request, action URLs built from object properties, request
 * parameters kept on a delta-store object, the CDP query builders with their grouping filters, and
 * the lookups of actions by object, type, name and CUID. One logon before the class yields a
 * serialized token and a store that every test shares. The helpers object, ids and bag turn query
 * rows, action property bags and comma lists into sorted id strings such as "[200, 202]".
 */
package com.torvevia.webutil.clientaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.webutil.Encoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/** A1, A2, A3, A6 and A7 of ActionHelper, and ActionGrouping, against the stand-in server. */
public class ActionHelperServerTest {
    /**
     * Serialized session from the class-wide logon; tests pass it as the "ses" parameter and
     * compare it with getSerializedSession, so no test may log this session off.
     */
    static String token;
    /**
     * InfoStore opened from that token and shared by all tests in the class.
     */
    static IInfoStore store;

    /**
     * Runs once before any test; the later logoff check uses its own logon so this shared session
     * stays valid.
     */
    @BeforeClass
    public static void logon() throws Exception {
        token = Web.logon();
        store = Web.store(token);
    }

    /**
     * Queries CI_INFOOBJECTS and CI_APPOBJECTS together, so the same helper reaches plain objects
     * such as 100 and action objects such as 200; the id must exist, because the first row is
     * taken without a check.
     */
    static IInfoObject object(int id) throws SDKException {
        return (IInfoObject) store.query("SELECT * FROM CI_INFOOBJECTS, CI_APPOBJECTS WHERE SI_ID = " + id).get(0);
    }

    /** The sorted ids of InfoObjects, IActionData or action property bags, or of a comma list. */
    static String ids(Object items) {
        // A TreeSet sorts and drops duplicates, so results compare the same whatever order the
        // server returns; its toString gives the "[200, 202]" form.
        Collection<Object> c = new TreeSet<Object>();
        // A String is split on commas, so "200,202" becomes two entries that are turned into
        // Integers; an empty string would give one empty element that Integer.valueOf cannot
        // parse, which is why empty results are compared directly elsewhere.
        for (Object o : items instanceof String ? Arrays.asList(((String) items).split(",")) : (Collection<?>) items)
            c.add(o instanceof String ? Integer.valueOf((String) o) : o instanceof IInfoObject ? ((IInfoObject) o).getID()
                    : o instanceof IProperties ? ((IProperties) o).getInt(PropertyIDs.SI_ID) : o);
        // Items that are not strings, InfoObjects or property bags are added as they are and must
        // therefore be comparable with the Integers already in the set.
        return c.toString();
    }

    /**
     * Reads the property named by id (a PropertyIDs constant or a plain name such as
     * "SI_REJECTED_OBJ_ACTIONS"), takes its nested bag and wraps it with PropertyArrayHelper using
     * SI_TOTAL, giving a List whose entries ids reads by SI_ID.
     */
    static List<?> bag(Object object, Object id) {
        return new PropertyArrayHelper(((Property) ((IInfoObject) object).properties().getProperty(id)).getPropertyBag(),
                PropertyIDs.SI_TOTAL);
    }

    @Test
    public void sessionLocaleAndTimeZoneOfARequest() throws Exception {
        Web.Req req = new Web.Req().p("appKind", "ADM").p("ses", token);
        HttpServletRequest request = req.get();
        // The request names the application kind ADM and the token, so the session is resolved
        // from the "ses" parameter.
        IEnterpriseSession es = ActionHelper.getEnterpriseSession(request);
        assertEquals(token, es.getSerializedSession());
        // The resolved session is cached in the web session under the appKind prefix plus
        // ENT_SESSION, and the token under the prefix plus SER_SESSION.
        assertSame(es, req.session.get("ADMENT_SESSION"));
        assertEquals(token, req.session.get("ADMSER_SESSION"));
        // With no loc or pvl parameter, the locale, preferred viewing locale and time zone come
        // from the logged-on user: French, Germany and Asia/Tokyo here.
        assertEquals(new Locale("fr"), ActionHelper.getLocale(request, es));
        assertEquals(Locale.GERMANY, ActionHelper.getPreferredViewingLocale(request, es));
        assertEquals("Asia/Tokyo", ActionHelper.getTimeZone(es).getID());
        // Explicit loc and pvl parameters take precedence over the session's values, so de_CH and
        // en_GB come back as given.
        HttpServletRequest given = new Web.Req().p("loc", "de_CH").p("pvl", "en_GB").get();
        assertEquals(new Locale("de", "CH"), ActionHelper.getLocale(given, es));
        assertEquals(Locale.UK, ActionHelper.getPreferredViewingLocale(given, es));
        // With neither parameters nor a session, the locale falls back to German in this setup.
        assertEquals(new Locale("de"), ActionHelper.getLocale(new Web.Req().get(), null));

        Web.Req byCookie = new Web.Req().p("appKind", "ADM");
        // Without a "ses" parameter, the session is looked up from a cookie named appKind plus
        // "ses" whose value is encoded with Encoder.encodeCookie.
        byCookie.cookies.add(new Cookie("ADMses", Encoder.encodeCookie(token)));
        assertEquals(token, ActionHelper.getEnterpriseSession(byCookie.get()).getSerializedSession());
        // The two-argument form with false returns null when neither a parameter nor a cookie
        // names a session.
        assertNull(ActionHelper.getEnterpriseSession(new Web.Req().p("appKind", "ADM").get(), false));
        try {
            // A token the server does not know raises SDKException rather than returning null.
            ActionHelper.getEnterpriseSession(new Web.Req().p("appKind", "ADM").p("ses", "bogus").get());
            fail("unknown token");
        } catch (SDKException expected) {
        }
        // a session logged off meanwhile is dropped from the web session
        IEnterpriseSession other = CrystalEnterprise.getSessionMgr().logon("ann", "pw");
        // The first lookup caches this second session in later's web session; after its logoff,
        // the next lookup finds it dead.
        Web.Req later = new Web.Req().p("appKind", "ADM").p("ses", other.getSerializedSession());
        ActionHelper.getEnterpriseSession(later.get());
        other.logoff();
        // The dead session is not returned, and both cached entries are removed, which leaves the
        // web session empty.
        assertNull(ActionHelper.getEnterpriseSession(later.get(), false));
        assertTrue(later.session.isEmpty());
    }

    @Test
    public void actionUrlTakesTheObjectsProperties() throws Exception {
        // The shared action request carries ses=tok, appKind=ADM, service, actId=5, ctx=multipage
        // and objIds=12,34; the expected URL appends them in that order.
        HttpServletRequest request = ActionHelperPagesTest.actionRequest().get();
        // Each $NAME$ placeholder is replaced by that property of object 100 (SI_KIND Report,
        // SI_NAME Sales, SI_ID 100); the service value is URL-encoded with / as %2F, while the
        // objIds comma stays literal.
        assertEquals("Report/Sales.faces?id=100&ses=tok&appKind=ADM&service=%2Fappsvc%2Fservice.jsp&actId=5&ctx=multipage&objIds=12,34",
                ActionHelper.createActionUrl("$SI_KIND$/$SI_NAME$.faces?id=$SI_ID$", object(100), request));
        // In the explicit form, a placeholder for a property the object lacks ($SI_NOPE$) is left
        // untouched, the null arguments add nothing, the delta id appears as deltaId=7, and the
        // last argument is appended as raw query text.
        assertEquals("/app/Sales/$SI_NOPE$.faces?ses=t&appKind=ADM&service=s&deltaId=7&k=v",
                ActionHelper.createActionUrl("/app/$SI_NAME$/$SI_NOPE$.faces", object(100), "t", "ADM", "s", "7",
                        null, null, null, null, null, "k=v"));
        // With no object there is nothing to substitute, so the template comes back unchanged.
        assertEquals("/$SI_NAME$", ActionHelper.substituteUrlParams("/$SI_NAME$", null));
    }

    @Test
    public void requestParametersAreKeptOnTheTemporaryObject() throws Exception {
        // Temporary object that holds request parameters so that a later request can read them.
        IInfoObject temp = Web.newDeltaStore(store);
        // The multi-valued "ids" parameter keeps both values, as getParameters shows after the
        // save.
        ActionHelper.copyRequestParamsToObject(new Web.Req().p("color", "red").p("ids", "1", "2").get(), store, temp);
        assertTrue(ActionHelper.addRequestParam("size", "big", store, temp));
        // addRequestParam returns false for actId, and that value is not kept: reading actId later
        // gives null.
        assertFalse(ActionHelper.addRequestParam("actId", "3", store, temp));
        // Saved and then queried again by id, so the checks below read what the server stored
        // rather than in-memory state.
        temp.save();

        IInfoObject kept = object(temp.getID());
        HttpServletRequest later = new Web.Req().p("color", "blue").get();
        // A value in the current request overrides the kept one: blue wins over the stored red.
        assertEquals("blue", ActionHelper.getParameter(later, kept, "color"));
        assertArrayEquals(new String[] {"1", "2"}, ActionHelper.getParameters(later, kept, "ids"));
        // A name absent from the request falls back to the kept object.
        assertEquals("big", ActionHelper.getParameter(later, kept, "size"));
        assertNull(ActionHelper.getParameter(later, kept, "actId"));
        // With no object, only the request is consulted, so the kept size is not found.
        assertNull(ActionHelper.getParameter(later, null, "size"));
        // Copying again replaces the stored parameters rather than adding to them: "size" is gone
        // afterwards.
        ActionHelper.copyRequestParamsToObject(new Web.Req().p("other", "x").get(), store, kept);
        assertNull(ActionHelper.getParameter(later, kept, "size"));
    }

    @Test
    public void availableActionQueriesGiveTheActionsOfEachObject() throws Exception {
        ActionGrouping grouping = new ActionGrouping(store);
        // "%" acts as a wildcard in usage names, so OBJ.% matches every OBJ usage.
        List usages = Collections.singletonList(new ClientActionKind("OBJ.%", 0));
        // Each returned row is one of the objects 100 and 101 and carries its available actions as
        // a nested property bag read through bag.
        IInfoObjects rows = store.query(ActionHelper.generateObjCDPQuery(new int[] {100, 101}, true, "ADM", usages, null, "SI_NAME", null, grouping));
        assertEquals("[200, 202]", ids(bag(rows.get(0), PropertyIDs.SI_AVAILABLE_OBJ_ACTIONS)));
        // The same first row also lists 201 as rejected, the one OBJ action it does not get.
        assertEquals("[201]", ids(bag(rows.get(0), "SI_REJECTED_OBJ_ACTIONS")));
        assertEquals("[201]", ids(bag(rows.get(1), PropertyIDs.SI_AVAILABLE_OBJ_ACTIONS)));
        // the same from the usage name, without a grouping
        rows = store.query(ActionHelper.generateQueryForObjUsage(new int[] {100, 101}, false, "ADM", "OBJ.%", null, null, null));
        assertEquals("[200, 202]", ids(bag(rows.get(0), PropertyIDs.SI_AVAILABLE_OBJ_ACTIONS)));
        assertEquals("[201]", ids(bag(rows.get(1), PropertyIDs.SI_AVAILABLE_OBJ_ACTIONS)));

        rows = store.query(ActionHelper.generateQueryForGenUsage(null, false, "ADM", "Gen.Cleanup", null, null, null));
        // With no object ids, the rows are the action objects themselves, so ids reads them
        // directly: only 205 has the Gen.Cleanup usage for ADM.
        assertEquals("[205]", ids(rows));
        // The first argument is an extra condition on the actions; with no application kind given,
        // only 206 matches Viewer% among the Gen usages.
        rows = store.query(ActionHelper.generateGenCDPQuery("SI_NAME LIKE 'Viewer%'", false, null,
                Collections.singletonList(new ClientActionKind("Gen.%", 0)), null, null, null, grouping));
        assertEquals("[206]", ids(rows));
        // NEW actions of the usages a folder container has, OBJ actions of any usage
        rows = store.query(ActionHelper.generateNewAndObjCDPQuery(23, false, "ADM", usages, Collections.singletonList(
                new ClientActionKind("OBJ.QUERY", 0)), "CrystalEnterprise.Folder", null, null, grouping));
        // For folder container 23, the NEW bag takes the first usage list (OBJ.%) limited to the
        // folder kind, and the OBJ bag takes the second (OBJ.QUERY).
        assertEquals("[200, 202]", ids(bag(rows.get(0), "SI_AVAILABLE_NEW_ACTIONS")));
        assertEquals("[203, 205, 300]", ids(bag(rows.get(0), PropertyIDs.SI_AVAILABLE_OBJ_ACTIONS)));
        // For the Viewer application the same container offers 204 and 206 as NEW actions.
        rows = store.query(ActionHelper.generateQueryForNewUsage(23, false, "Viewer", null, null, null, null));
        assertEquals("[204, 206]", ids(bag(rows.get(0), "SI_AVAILABLE_NEW_ACTIONS")));
    }

    @Test
    public void actionGroupingFiltersByUsageContainerTypeAndApplication() throws Exception {
        ActionGrouping g = new ActionGrouping(store);
        // Application kind maps to all of its actions; 204 and 206 are not in ADM's set.
        assertEquals("[200, 201, 202, 203, 205, 300]", ids(g.getApplicationToActionMap().get("ADM")));
        assertEquals(401, g.getUsageNameToIdMap().get("Gen.Cleanup"));
        // The action type "props" maps to 200, 202 and 204 across applications.
        assertEquals("[200, 202, 204]", ids(g.getActionTypeToIdsMap().get("props")));
        String folder = "CrystalEnterprise.Folder";
        // getActionIdsString returns a comma list, which ids parses; without a container, every
        // OBJ action of ADM counts.
        assertEquals("[200, 201, 202]", ids(g.getActionIdsString(Arrays.asList(new ClientActionKind("OBJ.%", 0)), "ADM", null)));
        assertEquals("[200, 202]", ids(g.getActionIdsString(Arrays.asList(new ClientActionKind("OBJ.Properties", 0)), "ADM", folder)));
        // A container kind where the usage has no action gives null, as do an unknown application
        // and a null usage list with an unknown application.
        assertNull(g.getActionIdsString(Arrays.asList(new ClientActionKind("OBJ.%", 0)), "ADM", "CrystalEnterprise.Pdf"));
        assertNull(g.getActionIdsString(Arrays.asList(new ClientActionKind("OBJ.%", 0)), "Nobody", null));
        assertNull(g.getActionIdsString(null, "Nobody", null));
        // an action type brings all its actions, but with a container only those of its usage there
        assertEquals("[200, 202]", ids(g.getActionIdsString(Arrays.asList(new ClientActionKind("OBJ.Security", "props", 1)), "ADM", null)));
        assertNull(g.getActionIdsString(Arrays.asList(new ClientActionKind("OBJ.Security", "props", 1)), "ADM", folder));
        // ... unless its usage is a query one
        assertEquals("[200, 202]", ids(g.getActionIdsString(Arrays.asList(new ClientActionKind("props", 1)), "ADM", folder)));
        assertEquals("[300]", ids(g.getActionIdsString(Arrays.asList(new ClientActionKind("Wizard", 2)), null, null)));
        // With neither usages nor application but with a container, the result is an empty string
        // rather than null; it is compared directly because ids cannot parse "".
        assertEquals("", g.getActionIdsString(null, null, folder));

        List twoUsages = Arrays.asList(new ClientActionKind("OBJ.%", 0), new ClientActionKind("Gen.%", 0));
        // No Viewer action matches these usages in a folder, so no query is built and null comes
        // back for the caller to skip.
        assertNull(ActionHelper.generateObjCDPQuery(new int[] {100}, false, "Viewer", twoUsages, folder, null, null, g));
        try {
            // More than one usage cannot be resolved without a grouping, so a null grouping raises
            // IllegalArgumentException.
            ActionHelper.generateObjCDPQuery(new int[] {100}, false, "ADM", twoUsages, null, null, null, null);
            fail("two usages need a grouping");
        } catch (IllegalArgumentException expected) {
        }
        // Builds only a WHERE fragment; wrapping it in a SELECT on CI_APPOBJECTS checks that it
        // selects just the Wizard action 300.
        String sub = ActionHelper.createAvailableActionsSubClause(false, null, Arrays.asList(new ClientActionKind("Gen.%", 0),
                new ClientActionKind("OBJ.QUERY", 0)), folder, "SI_NAME = 'Wizard'", g, "OBJ.QUERY");
        assertEquals("[300]", ids(store.query("SELECT SI_ID FROM CI_APPOBJECTS WHERE " + sub)));
        // The null entry switches the call to generateQueryForNewUsage with container 0, so one
        // loop checks both builders: an empty id array and a zero container each raise InvalidArg.
        for (int[] none : new int[][] {{}, null})
            try {
                if (none == null) ActionHelper.generateQueryForNewUsage(0, false, "ADM", null, null, null, null);
                else ActionHelper.generateQueryForObjUsage(none, false, "ADM", null, null, null, null);
                fail("no objects");
            } catch (SDKException.InvalidArg expected) {
            }
    }

    @Test
    public void actionLookups() throws Exception {
        ActionHelper helper = new ActionHelper();
        assertEquals("[200, 202]", ids(helper.getActionsForObject(object(100), store, "ADM")));
        assertEquals("[200, 202]", ids(helper.getActionsByType(store, "ADM", "props")));
        assertEquals("[201]", ids(helper.getActionsByType(store, "ADM", "security")));
        // An unknown type gives an empty collection, not null, since ids would throw on null.
        assertEquals("[]", ids(helper.getActionsByType(store, "ADM", "unknown")));
        // The result map is keyed by object id, so get(100) finds object 100's actions through
        // autoboxing.
        Map byObject = helper.getActionsForCollection(store.query("SELECT * FROM CI_INFOOBJECTS WHERE SI_ID IN (100, 101)"), store, "ADM");
        assertEquals("[200, 202]", ids(byObject.get(100)));
        assertEquals("[201]", ids(byObject.get(101)));

        IInfoObjects actions = store.query("SELECT * FROM CI_APPOBJECTS WHERE SI_ID IN (200, 201, 205)");
        // Only actions with an OBJ usage are keys, so the Gen action 205 is left out and two
        // entries remain.
        Hashtable usages = ActionHelper.getActionUsageList(store, actions, "OBJ");
        assertEquals(2, usages.size());
        // Each value is a list whose first element holds the objects for that action: 100 for 200,
        // 101 for 201.
        assertEquals("[100]", ids((List) ((List) usages.get(actions.get(0))).get(0)));
        assertEquals("[101]", ids((List) ((List) usages.get(actions.get(1))).get(0)));

        IActionData props = ActionHelper.getActionDataByName("Properties", store);
        // The stored action URL is relative; the first-action lookups below return it with the
        // /app prefix.
        assertEquals("/props.faces?cafWebSesInit=true", props.getUrl());
        assertNull(ActionHelper.getActionDataByName("Nothing", store));
        // The first-action info is a two-element list: the full URL, then the action id.
        assertEquals(Arrays.asList("/app/props.faces?cafWebSesInit=true", 200), ActionHelper.getFirstActionInfoFromActionData(props, store));
        Map byCuid = ActionHelper.getFirstActionInfoByCuids(Arrays.asList("AProps", "ASummary"), store);
        assertEquals(Arrays.asList("/app/summary.faces?cafWebSesInit=true", 202), byCuid.get("ASummary"));
        // Keyed by CUID, with one entry for each of the two CUIDs asked for.
        assertEquals(2, byCuid.size());
        assertEquals(Arrays.asList("/app/rights.faces?cafWebSesInit=true", 201), ActionHelper.getFirstActionInfoByActionType("security", 101, store));
        // Action 201 is not available on object 100 (it is rejected there in the CDP query), so no
        // security action is found.
        assertNull(ActionHelper.getFirstActionInfoByActionType("security", 100, store));
        // props appears twice; the result map is keyed by action id, so the duplicate collapses
        // and two entries remain.
        List data = new ArrayList(Arrays.asList(props, ActionHelper.getActionDataByName("Rights", store), props));
        Map urls = ActionHelper.getFirstInChainActionUrls(store, data);
        assertEquals("/app/rights.faces?cafWebSesInit=true", urls.get(201));
        assertEquals(2, urls.size());
    }
}
