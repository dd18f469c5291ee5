/*
 * Tests the calendar control's model built on one calendar object (SI_ID 40), read in ann's info
 * store. Marking and group edits stay pending in the model until updateAndApplyChanges copies them
 * onto a freshly queried copy of the same calendar. That copy is then committed, and a new model
 * built on a later query shows the result. Months are zero-based throughout, as in Date and the
 * marked helper.
 */
package com.torvevia.webutil.jsf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.calendar.ICalendar;
import com.torvevia.webutil.jsf.Web;

import java.util.Date;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** C1: the calendar control's model on a calendar object: its run days, marking and unmarking, commit. */
public class InfoObjectCalendarModelTest {
    /**
     * Made anew before every test from ann's logon, so each test reads the calendar through its
     * own store.
     */
    IInfoStore store;

    @Before
    public void start() throws Exception {
        Web.start();
        store = Web.store(Web.logon("ann", "pw"));
    }

    @AfterClass
    public static void stop() { Web.stop(); }

    /**
     * Each call runs a new query, which the tests use to get a fresh copy of the calendar to apply
     * changes to and commit.
     */
    IInfoObjects calendar() throws SDKException {
        return store.query("SELECT * FROM CI_INFOOBJECTS WHERE SI_ID = 40");
    }

    /** The marked days of a month as "1,15". */
    static String marked(CalendarModel model, int year, int month) {
        // Index i stands for day i + 1; for January with days[0] and days[14] set the result is
        // "1,15/31", the number after the slash being the month's length.
        StringBuilder b = new StringBuilder();
        boolean[] days = model.getMarkedDaysInMonth(year, month);
        for (int i = 0; i < days.length; i++) if (days[i]) b.append(b.length() > 0 ? "," : "").append(i + 1);
        return b.toString() + "/" + days.length;
    }

    static Date date(int year, int month, int day) {
        // The deprecated constructor counts the year from 1900 and the month from zero, at local
        // midnight; date(2025, 2, 20) is 20 March 2025.
        return new Date(year - 1900, month, day);
    }

    @Test
    public void runDaysAreShownMarkedAndUnmarkedAndCommitted() throws Exception {
        InfoObjectCalendarModel model = new InfoObjectCalendarModel((ICalendar) calendar().get(0), Locale.GERMAN);
        assertEquals("1,15/31", marked(model, 2025, 0));
        assertEquals("15/28", marked(model, 2025, 1));
        CalendarModel.DateGroup[] groups = model.getDateGroups(2025, 0, 1);
        assertEquals(1, groups.length);
        assertEquals(1, groups[0].getID());
        assertEquals("Neujahr", groups[0].getDescription());
        assertTrue(groups[0].isRecurring());
        assertEquals("Mid-month", model.getDateGroups(2025, 3, 15)[0].getDescription());
        assertEquals(0, model.getDateGroups(2025, 3, 16).length);

        // These edits only become pending: isMarkedDay still answers from the loaded calendar, so
        // 3 February is not yet marked.
        model.markDay(2025, 1, 3);
        model.removeMarkedDay(2025, 0, 15);
        model.removeGroup(1);
        // Day 10 from 20 March 2025 to 5 February 2027: 10 March 2025 and 10 February 2027 fall
        // outside, while April 2025 to January 2027 get it.
        model.addRecurringByDayOfMonth(10, date(2025, 2, 20), date(2027, 1, 5));
        // Day-of-week 2 in week 1 marks 5 May and 2 June 2025, the first Monday of each of the two
        // months in range.
        model.addRecurringByDayOfWeek(2, 1, date(2025, 4, 1), date(2025, 5, 30));
        assertTrue(model.hasPendingChanges());
        assertFalse(model.isMarkedDay(2025, 1, 3));

        IInfoObjects objects = calendar();
        // Applying clears the pending state; the changes reach storage only with the commit that
        // follows.
        model.updateAndApplyChanges((ICalendar) objects.get(0));
        assertFalse(model.hasPendingChanges());
        store.commit(objects);

        model = new InfoObjectCalendarModel((ICalendar) calendar().get(0), Locale.ENGLISH);
        // January 2025 is now empty: removing group 1 took the 1st, and the 15th was unmarked.
        assertEquals("/31", marked(model, 2025, 0));
        assertEquals("3,15/28", marked(model, 2025, 1));
        assertEquals("1,15/31", marked(model, 2025, 2));
        assertEquals("10,15/30", marked(model, 2025, 3));
        assertEquals("5,10,15/31", marked(model, 2025, 4));
        assertEquals("2,10,15/30", marked(model, 2025, 5));
        assertEquals("10/31", marked(model, 2026, 6));
        assertEquals("10/31", marked(model, 2027, 0));
        assertEquals("/28", marked(model, 2027, 1));
        assertEquals("10/31", marked(model, 2026, 0));
        // Every day the day-of-month rule added shares one group id across the years.
        int group = model.getDateGroups(2026, 6, 10)[0].getID();
        assertEquals(group, model.getDateGroups(2025, 3, 10)[0].getID());
        assertEquals(group, model.getDateGroups(2027, 0, 10)[0].getID());
    }

    @Test
    public void changesApplyOnlyToTheLoadedVersionAndRangesAndDescriptionsFollowTheirRules() throws Exception {
        InfoObjectCalendarModel model = new InfoObjectCalendarModel((ICalendar) calendar().get(0), Locale.ENGLISH);
        // The long description of the group on 1 March shows its first ten lines and then "...".
        assertEquals("d1\nd2\nd3\nd4\nd5\nd6\nd7\nd8\nd9\nd10\n...", model.getDateGroups(2025, 2, 1)[0].getDescription());
        assertEquals("New Year", model.getDateGroups(2025, 0, 1)[0].getDescription());
        try {
            // A range whose end is before its start is refused at once, before anything becomes
            // pending.
            model.addRecurringByDayOfMonth(1, date(2025, 5, 2), date(2025, 5, 1));
            fail("end before start");
        } catch (IllegalArgumentException e) {
            assertEquals("The end of the date range is before its start.", e.getMessage());
        }
        // An end one hour before the start on the same day is accepted, so the check is by day,
        // not by time.
        model.addRecurringByDayOfWeek(1, -1, new Date(date(2025, 5, 2).getTime() + 3600000), date(2025, 5, 2));
        // With no range the rule has no bounds; the 20th is later marked in the years 1234 and
        // 9876.
        model.addRecurringByDayOfMonth(20, null, null);
        model.markDay(2025, 6, 4);

        IInfoStore admin = Web.admin();
        // Ann's model was loaded before this change, so it now holds an older version of calendar
        // 40.
        IInfoObjects changed = admin.query("SELECT * FROM CI_INFOOBJECTS WHERE SI_ID = 40");
        ((ICalendar) changed.get(0)).setDescription("changed meanwhile");
        admin.commit(changed);
        try {
            // Applying to the newer copy throws OriginalObjectHasChanged and keeps the pending
            // changes.
            model.updateAndApplyChanges((ICalendar) calendar().get(0));
            fail("changed meanwhile");
        } catch (SDKException.OriginalObjectHasChanged e) {
            assertTrue(model.hasPendingChanges());
        }
        try {
            // A newly added calendar is not the one the model was built on, so applying to it is
            // refused.
            model.updateAndApplyChanges((ICalendar) store.newInfoObjectCollection().add("Calendar"));
            fail("another calendar");
        } catch (IllegalArgumentException e) {
        }

        model = new InfoObjectCalendarModel((ICalendar) calendar().get(0), Locale.ENGLISH);
        model.addRecurringByDayOfMonth(20, null, null);
        model.markDay(2025, 6, 4);
        // The 25th from 26 November 2025 to 1 February 2026 leaves out 25 November and marks 25
        // December and 25 January.
        model.addRecurringByDayOfMonth(25, date(2025, 10, 26), date(2026, 1, 1));
        IInfoObjects objects = calendar();
        model.updateAndApplyChanges((ICalendar) objects.get(0));
        assertEquals("4,15,20/31", marked(model, 2025, 6));
        // two partial years next to each other: their two dates, and no range of whole years
        assertEquals("15,20,25/31", marked(model, 2025, 11));
        // That range spans two partial years, so the group holds two dates, each with its own
        // description.
        assertEquals(2, ((ICalendar) objects.get(0)).getGroupDescriptions(model.getDateGroups(2026, 0, 25)[0].getID(), Locale.ENGLISH).length);
        assertEquals("20/30", marked(model, 1234, 5));
        assertEquals("20/31", marked(model, 9876, 11));
    }
}
