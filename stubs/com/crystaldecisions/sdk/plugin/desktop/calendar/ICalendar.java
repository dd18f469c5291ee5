/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.plugin.desktop.calendar;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

import java.util.Locale;

/** A calendar of run days. Months count from 0, as in java.util.Calendar. */
public interface ICalendar extends IInfoObject {
    IBusinessCalendarDays getDays() throws SDKException;

    boolean isRunDay(int day, int month, int year) throws SDKException;

    int[] getGroupIDs(int day, int month, int year) throws SDKException;

    String[] getGroupDescriptions(int groupID, Locale locale) throws SDKException;

    boolean hasMoreThanOneDay(int groupID) throws SDKException;

    void remove(int startDay, int startMonth, int startYear, int endDay, int endMonth, int endYear) throws SDKException;

    void removeGroup(int groupID) throws SDKException;
}
