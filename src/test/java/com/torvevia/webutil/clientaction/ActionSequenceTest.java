/*
 * Checks ActionSequence, which is built from an action or action-set id with a context,
 * application kind, object ids and locale. A sequence lists a set's members, gives the current,
 * next and previous action, and can be stored into a delta store and rebuilt from it by id and
 * context. The help URL of a set comes from ActionHelper.generateSPASHelpUrl. The ids helper joins
 * element ids with commas, and invalid runs a step that must fail with a given SDKException
 * subclass.
 */
package com.torvevia.webutil.clientaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.torvevia.sdk.plugin.desktop.deltastore.IDeltaStore;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/** A8: action sequences of an action or an action set, walked and kept in a delta store. */
public class ActionSequenceTest {
    static IInfoStore store;

    @BeforeClass
    public static void logon() throws Exception {
        store = Web.store(Web.logon());
    }

    /**
     * Joins ids in array order, e.g. elements 200 and 203 give "200,203"; an empty array gives "".
     */
    static String ids(IActionSequenceElement[] elements) {
        StringBuilder b = new StringBuilder();
        for (IActionSequenceElement e : elements) b.append(b.length() > 0 ? "," : "").append(e.getId());
        return b.toString();
    }

    /**
     * A Runnable cannot throw checked exceptions, so this interface lets the lambdas below throw
     * SDKException.
     */
    interface Step {
        void run() throws Exception;
    }

    /**
     * fail throws an AssertionError, which the catch does not take, so a step that succeeds fails
     * the test; an SDKException of another subclass fails the assertTrue with the exception text
     * as message.
     */
    static void invalid(Class<?> kind, Step step) throws Exception {
        try {
            step.run();
            fail("no " + kind.getSimpleName());
        } catch (SDKException e) {
            assertTrue(e.toString(), kind.isInstance(e));
        }
    }

    @Test
    public void actionSetIsWalkedAndKeptInADeltaStore() throws Exception {
        // on the Report object Rights (201) is not available, and Finish (203) ends the set before Summary
        ActionSequence seq = new ActionSequence(300, "multipage", "ADM", store, new int[] {100}, Locale.GERMAN);
        assertFalse(seq.isASingleAction());
        assertEquals("Wizard", seq.actionSet().getDisplayName());
        assertEquals("200,203", ids(seq.actionsInSet()));
        // The German locale gives the German display name of action 200.
        assertEquals("Eigenschaften", seq.currentAction().getDisplayName());
        assertEquals(203, seq.nextAction().getId());
        // The first member of the set has no predecessor.
        assertNull(seq.previousActionInSet());
        // The set's own help page comes first, then one help parameter per member in set order;
        // member help paths gain the /app prefix that the set's path does not.
        assertEquals("/PlatformServices/jsp/Shared_ActionSetHelp/actionSetHelp.jsp?help=/help/wizard.html"
                + "&help=/app/help/props.html&help=/app/help/finish.html", ActionHelper.generateSPASHelpUrl(seq));

        IDeltaStore ds = Web.newDeltaStore(store);
        // Store writes the sequence into the delta store; it is then saved and queried again, so
        // the rebuild reads persisted properties.
        seq.store(ds, store);
        ds.save();
        IDeltaStore kept = (IDeltaStore) store.query("SELECT * FROM CI_INFOOBJECTS WHERE SI_ID = " + ds.getID()).get(0);
        // Rebuilt with 203 as current, so the previous action is 200 and there is no next one.
        ActionSequence next = new ActionSequence(kept, 203, "multipage");
        assertEquals("/help/finish.html", next.currentAction().getHelpUrl());
        assertEquals(200, next.previousActionInSet().getId());
        assertNull(next.nextAction());
        assertTrue(next.currentAction().isTerminal());
        assertEquals("200,203", ids(next.actionsInSet()));
        assertEquals("M", next.actionSet().getPageType());
        // restored under the set's own id, as a host posts it back: the first member is current
        ActionSequence bySet = new ActionSequence(kept, 300, "multipage");
        assertEquals(200, bySet.currentAction().getId());
        assertEquals(203, bySet.nextAction().getId());
    }

    @Test
    public void actionsAndContextsAreChecked() throws Exception {
        // A single action with a null context gets the "standalone" context and has no set.
        final ActionSequence single = new ActionSequence(200, null, store, null, Locale.ENGLISH);
        assertTrue(single.isASingleAction());
        assertEquals("standalone", single.getContext());
        assertEquals("Properties", single.currentAction().getDisplayName());
        assertNull(single.nextAction());
        assertNull(single.actionSet());
        // without objects (none given, as the no-object model passes them) every member of the
        // application kind counts, up to the terminal one
        assertEquals("200,201,203", ids(new ActionSequence(300, "multipage", "ADM", store, new int[0], Locale.ENGLISH).actionsInSet()));
        // None of the set's members belong to the Viewer application, so the set is empty.
        assertEquals("", ids(new ActionSequence(300, "multipage", "Viewer", store, null, Locale.ENGLISH).actionsInSet()));

        // One sequence per id, in order: 200 alone is standalone, 300 is a set starting at 200.
        ActionSequence[] both = ActionSequence.getActionSequencesForActions(new int[] {200, 300}, "ADM", store, new int[] {100}, Locale.ENGLISH);
        assertEquals("standalone", both[0].getContext());
        assertEquals("200,203", ids(both[1].actionsInSet()));
        assertEquals(200, both[1].currentAction().getId());
        // a set that has a terminal action does not cut the members of another set
        ActionSequence[] sets = ActionSequence.getActionSequencesForActions(new int[] {300, 301}, null, store, null, Locale.ENGLISH);
        assertEquals("200,201,203", ids(sets[0].actionsInSet()));
        assertEquals("207", ids(sets[1].actionsInSet()));

        // InvalidArg is expected for 203 as a standalone action, for a set in the singlepage
        // context and for the unknown id 999.
        invalid(SDKException.InvalidArg.class, () -> new ActionSequence(203, "standalone", store, null, Locale.ENGLISH));
        invalid(SDKException.InvalidArg.class, () -> new ActionSequence(300, "singlepage", "ADM", store, null, Locale.ENGLISH));
        invalid(SDKException.InvalidArg.class, () -> new ActionSequence(999, "standalone", store, null, Locale.ENGLISH));
        final IDeltaStore ds = Web.newDeltaStore(store);
        // Nothing has been stored in this delta store yet, so restoring raises InvalidObjectID.
        invalid(SDKException.InvalidObjectID.class, () -> new ActionSequence(ds, 200, null));
        single.store(ds, store);
        // An empty context is accepted when restoring the standalone sequence; asking for
        // multipage or for another id (201) raises InvalidArg.
        assertEquals(200, new ActionSequence(ds, 200, "").currentAction().getId());
        invalid(SDKException.InvalidArg.class, () -> new ActionSequence(ds, 200, "multipage"));
        invalid(SDKException.InvalidArg.class, () -> new ActionSequence(ds, 201, "standalone"));
    }
}
