/* Stand-in for the platform's server (not the vendor's code): the calendar kind. */
package com.crystaldecisions.sdk.plugin.desktop.calendar.internal;

import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.internal.Bags;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoObject;
import com.crystaldecisions.sdk.plugin.desktop.calendar.IBusinessCalendarDays;
import com.crystaldecisions.sdk.plugin.desktop.calendar.ICalendar;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;
import com.torvevia.sdk.plugin.desktop.clientaction.internal.ClientActionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * A calendar of run days. Its day entries are the SI_CALENDAR_DAYS array, in order; each entry is
 * an array of nine ints (start day, month, year, end day, month, year, day of week, week of
 * month, group id), with an optional SI_DESCRIPTION and SI_REMOVED. Months count from 0. When
 * all six date fields are set the entry covers the dates from start to end; otherwise each date
 * field must lie between its start and end value, -1 matching any. A day of week (1 Sunday to 7
 * Saturday) and a week of month (1 for days 1-7, 2 for 8-14, ...) narrow it when not -1. The last
 * entry covering a date decides: a removed entry unmarks the date.
 */
public class Calendar extends InfoObject implements ICalendar {
    private static final String DAYS = "SI_CALENDAR_DAYS";

    private List<SDKPropertyBag> entries() {
        List<SDKPropertyBag> result = new ArrayList<SDKPropertyBag>();
        for (Object e : new PropertyArrayHelper(bag(DAYS), PropertyIDs.SI_TOTAL)) {
            result.add((SDKPropertyBag) e);
        }
        return result;
    }

    private static int field(SDKPropertyBag entry, int i) {
        return entry.getInt(String.valueOf(i + 1));
    }

    private static boolean covers(SDKPropertyBag e, int day, int month, int year) {
        int[] date = {day, month, year};
        boolean full = true;
        for (int i = 0; i < 6; i++) {
            full &= field(e, i) != -1;
        }
        if (full) {
            long d = key(day, month, year);
            if (d < key(field(e, 0), field(e, 1), field(e, 2)) || d > key(field(e, 3), field(e, 4), field(e, 5))) {
                return false;
            }
        } else {
            for (int i = 0; i < 3; i++) {
                if (field(e, i) != -1 && date[i] < field(e, i) || field(e, i + 3) != -1 && date[i] > field(e, i + 3)) {
                    return false;
                }
            }
        }
        int dayOfWeek = new GregorianCalendar(year, month, day).get(java.util.Calendar.DAY_OF_WEEK);
        return (field(e, 6) == -1 || field(e, 6) == dayOfWeek) && (field(e, 7) == -1 || field(e, 7) == (day - 1) / 7 + 1);
    }

    private static long key(int day, int month, int year) {
        return (year * 100L + month) * 100L + day;
    }

    private static boolean removed(SDKPropertyBag e) {
        return e.getBoolean("SI_REMOVED");
    }

    private void append(Integer[] fields, boolean removed) {
        SDKPropertyBag entry = Bags.array(Arrays.asList(fields));
        if (removed) {
            entry.add("SI_REMOVED", Boolean.TRUE, 0);
        }
        List<SDKPropertyBag> all = entries();
        all.add(entry);
        store(all);
    }

    private void store(List<SDKPropertyBag> all) {
        props.add(DAYS, Bags.array(all), 0);
    }

    public IBusinessCalendarDays getDays() throws SDKException {
        return new IBusinessCalendarDays() {
            public void add(int startDay, int startMonth, int startYear, int endDay, int endMonth, int endYear,
                    int dayOfWeek, int weekOfMonth, int groupID) {
                append(new Integer[] {startDay, startMonth, startYear, endDay, endMonth, endYear, dayOfWeek, weekOfMonth, groupID}, false);
            }

            public int getNextGroupID() {
                int max = 0;
                for (SDKPropertyBag e : entries()) {
                    max = Math.max(max, field(e, 8));
                }
                return max + 1;
            }
        };
    }

    public boolean isRunDay(int day, int month, int year) throws SDKException {
        boolean run = false;
        for (SDKPropertyBag e : entries()) {
            if (covers(e, day, month, year)) {
                run = !removed(e);
            }
        }
        return run;
    }

    public int[] getGroupIDs(int day, int month, int year) throws SDKException {
        List<Integer> groups = new ArrayList<Integer>();
        for (SDKPropertyBag e : entries()) {
            if (!covers(e, day, month, year)) {
                continue;
            }
            if (removed(e)) {
                groups.clear();
            } else if (!groups.contains(Integer.valueOf(field(e, 8)))) {
                groups.add(Integer.valueOf(field(e, 8)));
            }
        }
        int[] result = new int[groups.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = groups.get(i).intValue();
        }
        return result;
    }

    /** The descriptions of the group's entries, localized ("" for an entry without one). */
    public String[] getGroupDescriptions(int groupID, Locale locale) throws SDKException {
        List<String> result = new ArrayList<String>();
        for (SDKPropertyBag e : entries()) {
            if (!removed(e) && field(e, 8) == groupID) {
                IProperty d = e.getProperty("SI_DESCRIPTION");
                Object text = ClientActionUtils.getLocalizedStringProp(d, locale);
                result.add(text == null ? "" : text.toString());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    public boolean hasMoreThanOneDay(int groupID) throws SDKException {
        int count = 0;
        for (SDKPropertyBag e : entries()) {
            if (!removed(e) && field(e, 8) == groupID) {
                boolean single = true;
                for (int i = 0; i < 3; i++) {
                    single &= field(e, i) != -1 && field(e, i) == field(e, i + 3);
                }
                count += single ? 1 : 2;
            }
        }
        return count > 1;
    }

    public void remove(int startDay, int startMonth, int startYear, int endDay, int endMonth, int endYear) throws SDKException {
        append(new Integer[] {startDay, startMonth, startYear, endDay, endMonth, endYear, -1, -1, 0}, true);
    }

    public void removeGroup(int groupID) throws SDKException {
        List<SDKPropertyBag> kept = new ArrayList<SDKPropertyBag>();
        for (SDKPropertyBag e : entries()) {
            if (removed(e) || field(e, 8) != groupID) {
                kept.add(e);
            }
        }
        store(kept);
    }
}
