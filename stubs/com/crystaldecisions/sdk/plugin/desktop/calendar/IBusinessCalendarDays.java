/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.plugin.desktop.calendar;

/** The day entries of a calendar; -1 in a field matches any value. */
public interface IBusinessCalendarDays {
    void add(int startDay, int startMonth, int startYear, int endDay, int endMonth, int endYear,
            int dayOfWeek, int weekOfMonth, int groupID);

    int getNextGroupID();
}
