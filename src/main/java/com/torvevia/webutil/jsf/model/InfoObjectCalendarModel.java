package com.torvevia.webutil.jsf.model;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.plugin.desktop.calendar.IBusinessCalendarDays;
import com.crystaldecisions.sdk.plugin.desktop.calendar.ICalendar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 *
 * Model implementation for the calendar JSF control that takes advantage of the
 * SDK CalendarInfoObject.  This class provides a "pending changes" model for making changes
 * to the Calendar information object and is recommended for keeping in session state.  Calls
 * to removeGroup, addRecurring..., and so on are kept in a list until updateAndApplyChanges(ICalendar)
 * is called.
 *
 * @see com.torvevia.webutil.jsf.model.CalendarModel
 * @see com.crystaldecisions.sdk.plugin.desktop.calendar.ICalendar
 */

public class InfoObjectCalendarModel implements com.torvevia.webutil.jsf.model.CalendarModel, Serializable
{
    // bundle file
    protected static final String DEFAULT_BUNDLE = "com.torvevia.webutil.jsf.Strings";

    // The max number of descriptions concatenated to display
    private static final int DESCRIPTION_COUNT_LIMIT = 10;

    // Default value to separate recurring range
    private static final int MIN_YEAR = 1001;
    /**
     * MIN_YEAR and MAX_YEAR stand in for an open start or end when a recurrence is given a null
     * start or end date.
     */
    private static final int MAX_YEAR = 9999;
    // Pending changes represented in a list of objects that know how to apply themselves
    // to a ICalendar.
    private List pendingChanges;

    ICalendar ical;
    Calendar calendar;
    Locale locale;
    /**
     * Transient, so it is null after deserialization; getBundle() reloads it from the kept locale.
     */
    transient ResourceBundle bundle;

    /**
     * Constructor.
     * The default time zone of the Calendar class is used in order to determine date and time.
     * Dates are internally stored as local dates.
     *
     * @param calendarInfoObject  the Calendar to initialize the model with.
     * @param locale a Locale indicating which language the model will deliver data in.
     */
    public InfoObjectCalendarModel(ICalendar calendarInfoObject, Locale locale)
    {
        this.locale = locale;
        // Uses the default time zone. Only getMarkedDaysInMonth reuses this instance, to measure
        // month lengths.
        this.calendar = Calendar.getInstance(locale);
        ical = calendarInfoObject;
        bundle = ResourceBundle.getBundle(DEFAULT_BUNDLE, locale);
        pendingChanges = new ArrayList();
    }

    /**
     * Returns the set of date groups active on the specifed date.
     * @param day the day of the month, ranging between 1 and 30 or 31, depending on the month and year.
     * @param month the month of the year, an int between 0 and 11.
     * @param year the four digit year to use.
     * @return a DateGroup array, possibly empty, for the specified date.
     */
    public CalendarModel.DateGroup[] getDateGroups(int year, int month, int day)
    {
        try
        {
            // The SDK call takes day, month, year, the reverse of this method's parameter order.
            // Month stays zero-based.
            int[] groupIds = ical.getGroupIDs(day, month, year);
            CalendarModel.DateGroup[] result = new CalendarModel.DateGroup[groupIds.length];
            for(int i = 0; i < result.length; i++)
            {
                int groupId = groupIds[i];

                // Get the descriptions from the server.  First localize according to user's locale.
                String[] descriptions = ical.getGroupDescriptions(groupId, locale);

                // OK, now compress them into an easy-to-read string.
                StringBuffer buffer = new StringBuffer();

                if(descriptions.length > 0)
                {
                    boolean first = true;
                    // count advances for every entry, blank ones included, so blank descriptions
                    // still use up the DESCRIPTION_COUNT_LIMIT of 10.
                    for(int j = 0, count = 0; j < descriptions.length; j++)
                    {
                        String item = descriptions[j];
                        count++;

                        // Don't add empty descriptions to the list
                        if(item.trim().length() == 0)
                            continue;
                        // The separator goes before every kept item except the first, so blanks
                        // skipped in between add no empty lines.
                        if(first)
                        {
                            first = false;
                        }
                        else
                        {
                            // Use the \n character to generate a line break
                            buffer.append("\n");
                        }

                        // Display max of DESCRIPTION_COUNT_LIMIT descriptions
                        if(count > DESCRIPTION_COUNT_LIMIT)
                        {
                            // The 11th counted entry adds "\n..." and stops, so at most 10 entries
                            // are joined and the text then ends with the marker.
                            buffer.append("...");
                            break;
                        }
                        buffer.append(item.trim());
                    }
                }
                // The isRecurring flag is filled from hasMoreThanOneDay, not from any recurrence
                // rule.
                result[i] = new SimpleDateGroup(groupId,
                                                ical.hasMoreThanOneDay(groupId),
                                                buffer.toString());
            }
            return result;
        }
        catch(SDKException e)
        {
            // A server failure yields an empty array, the same result as a day with no groups.
            return new CalendarModel.DateGroup[0];
        }
    }

    /**
     * Retreives an array of booleans indicating whether the day of the month, represented
     * by the array index, is a marked date.  The year is assumed to be in the four-digit format
     * and the month is zero-based, just like java.util.Calendar.
     *
     * @param year four digit year.
     * @param month month, between 0 and 11, with January being zero.
     * @return A boolean array indicating whether the given day is marked on the calendar.
     */
    public boolean[] getMarkedDaysInMonth(int year, int month)
    {
        // Day 1 exists in every month, so getActualMaximum returns that month's length, e.g. 29
        // for February 2024 (year 2024, month 1).
        calendar.set(year, month, 1);
        int dayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        boolean[] dateStates = new boolean[dayCount];

        try
        {
            // Index i holds day i + 1, because the SDK days are one-based.
            for(int i = 0; i < dayCount; i++)
                dateStates[i] = ical.isRunDay(i + 1, month, year);
        }
        catch(SDKException e)
        {
            // Any failure discards the days read so far and reports the whole month as unmarked.
            dateStates = new boolean[dayCount];
            for(int i = 0; i < dayCount; i++)
                dateStates[i] = false;
        }

        return dateStates;

    }

    /**
     * Returns true if the date specified is marked by this Calendar.
     * @param year the four digit year.
     * @param month the month, from 0 (January) to 11 (December)
     * @param day the day of the month.
     * @return true if the date is marked (part of the calendar) or false otherwise.
     */
    public boolean isMarkedDay(int year, int month, int day)
    {
        try
        {
            return ical.isRunDay(day, month, year);
        }
        catch (SDKException e)
        {
            return false;
        }
    }

    /**
     * Marks a single date on the calendar.  To take effect, the changes must
     * be applied to the InfoObject by calling updateAndApplyChanges.
     * If the day you wish to mark is recurring, call addRecurringByDayOfWeek
     * or addRecurringByDayOfMonth.
     *
     * @param year the four digit year.
     * @param month the zero-based month.
     * @param day the day of the month.
     *
     * @see CalendarModel#addRecurringByDayOfWeek
     * @see CalendarModel#addRecurringByDayOfMonth
     */
    public void markDay(int year, int month, int day)
    {
        // Only queued; ical is unchanged until updateAndApplyChanges runs.
        pendingChanges.add(new PendingAddDate(year, month, day));
    }

    /**
     * Adds a new recurring date to the Calendar Info Object.  To take effect, the
     * changes must be applied by calling updateAndApplyChanges.
     *
     * @param dayOfWeek the day of the week
     * @param weekOfMonth the week of the month
     * @param startDate the date object marking the first possible date that is marked by this policy
     * @param endDate the date object marking the last date for the recurrence, inclusive.
     */
    public void addRecurringByDayOfWeek(int dayOfWeek, int weekOfMonth, Date startDate, Date endDate)
    {
        // Argument validation: when both dates are given on different days,
        // the end must not be before the start
        if((startDate != null && endDate != null &&
           (startDate.getYear() != endDate.getYear() || startDate.getMonth() != endDate.getMonth() || startDate.getDate() != endDate.getDate())
           ) && startDate.after(endDate))
            throw new IllegalArgumentException(getBundle().getString("calendar.error.rangeendbeforestart"));

        // A null start or end is kept and later read as an open range. Validation ignores the time
        // of day on equal dates.
        pendingChanges.add(new PendingRecurrenceByDayOfWeek(dayOfWeek, weekOfMonth, startDate, endDate));
    }

    /**
     * Adds a new recurring date to the Calendar Info Object.  To take effect, the
     * changes must be applied by calling updateAndApplyChanges.
     *
     * @param dayOfMonth the day of the month that the recurrence pertains to.
     * @param startDate the date object marking the first possible date marked by this date policy.
     * @param endDate the date object marking the last date for the recurrence, inclusive.
     */
    public void addRecurringByDayOfMonth(int dayOfMonth, Date startDate, Date endDate)
    {
        // Argument validation: when both dates are given on different days,
        // the end must not be before the start
        if((startDate != null && endDate != null &&
           (startDate.getYear() != endDate.getYear() || startDate.getMonth() != endDate.getMonth() || startDate.getDate() != endDate.getDate())
           ) && startDate.after(endDate))
            throw new IllegalArgumentException(getBundle().getString("calendar.error.rangeendbeforestart"));

        // Same validation as addRecurringByDayOfWeek; a null bound means open-ended.
        pendingChanges.add(new PendingRecurrenceByDayOfMonth(dayOfMonth, startDate, endDate));
    }

    /**
     * Removes a date group, including both recurring and non-recurring types.
     * To take effect, the changes must be applied to the InfoObject by calling
     * updateAndApplyChanges.
     *
     * @param groupId the group ID value
     */
    public void removeGroup(int groupId)
    {
        pendingChanges.add(new PendingRemoveGroup(groupId));
    }

    /**
     * Removes a single day from this calendar.  To take effect, the changes must be
     * commited to the InfoObject by calling updateAndApplyChanges.
     *
     * @param year The four-digit year to remove the day from.
     * @param month the zero-based month to remove.
     * @param day the day of the month to remove.
     */
    public void removeMarkedDay(int year, int month, int day)
    {
        pendingChanges.add(new PendingRemoveDate(year, month, day));
    }

    /**
     * Returns <code>true</code> if there are uncommited pending changes inside
     * this model or <code>false</code> if there are no pending changes, meaning the model
     * is in synch with the associated InfoObject.
     */
    public boolean hasPendingChanges()
    {
        return pendingChanges.isEmpty() == false;
    }

    /**
     * Applies the pending changes to the information object, providing optimistic lock
     * checking to prevent lost updates.  The object is not saved; the client decides
     * what to do with the changes.
     *
     * @param calendarInfoObject the object to update.  The calendarInfoObject
     * must have the same ID as the one passed to this model's constructor.
     *
     * @throws OriginalObjectHasChanged if the passed in object's update timestamp is different
     * from the one the model originally loaded.
     * @throws SDKException general server or model exception.
     * @throws IllegalArgumentException if calendarInfoObject is not the same ID
     */
    public void updateAndApplyChanges(ICalendar calendarInfoObject) throws SDKException
    {
        // Argument check and locking check.  No attempt at circumventing this.
        if(ical.getID() != calendarInfoObject.getID())
            throw new IllegalArgumentException("calendarInfoObject must have the same ID as the object passed to model constructor");

        // Optimistic lock. Both checks throw before the try block, so on an ID or timestamp
        // mismatch the pending changes stay queued.
        if(ical.getUpdateTimeStamp().equals(calendarInfoObject.getUpdateTimeStamp()) == false)
            throw new SDKException.OriginalObjectHasChanged(new Integer(ical.getID()), ical.getTitle(), ical.getKind());

        //Now apply the changes.
        try
        {
            // Changes apply in the order they were queued; e.g. a removeGroup followed by markDay
            // ends with the day marked.
            for(Iterator iter = pendingChanges.iterator(); iter.hasNext();)
               ((PendingChange)iter.next()).applyToInfoObject(calendarInfoObject);
            // Now reset the original object to the new one, in case the client wants to do more changes.
            ical = calendarInfoObject;
        }
        finally
        {
            // The list is cleared even when an apply throws. A partly applied batch is then
            // dropped, and ical keeps the earlier object.
            pendingChanges.clear();
        }
    }

    /**
     * Clear the pending changes from this model, reconstructing it to match the original
     * CalendarInfoObject
     */
    public void clearPendingChanges()
    {
        pendingChanges.clear();
    }

    /**
     * Simple DateGroup implementation
     */
    private static class SimpleDateGroup implements DateGroup, Serializable
    {
        /**
         * Holds hasMoreThanOneDay from the SDK, as passed in by getDateGroups.
         */
        private boolean isRecurring;
        private int id;
        private String description;

        SimpleDateGroup(int id, boolean isRecurring, String description)
        {
            this.id = id;
            this.isRecurring = isRecurring;
            this.description = description;
        }

        /**
         * True if there's more than one day in the group.
         */
        public boolean isRecurring() { return isRecurring; }
        /**
         * Unique ID for the group
         */
        public int getID() { return id; }

        /**
         * Description, to be displayed in the user interface.
         */
        public String getDescription() { return description; }
    }

    /**
     * Internal pending change, since changes to the ICalendarInfoObject aren't active until
     * save() is called.
     */
    private interface PendingChange
    {
        /**
         * Each queued change writes itself into the given calendar object; none of them saves it.
         */
        public void applyToInfoObject(ICalendar ical) throws SDKException;
    }

    private static class PendingRemoveDate implements PendingChange, Serializable
    {
        private int year, month, day;

        PendingRemoveDate(int year, int month, int day)
        {
            this.year    = year;
            this.month   = month;
            this.day    = day;
        }

        public void applyToInfoObject(ICalendar ical) throws SDKException
        {
            // Start and end of the removed range are the same day.
            ical.remove(day, month, year, day, month, year);
        }
    }

    private static class PendingRemoveGroup implements PendingChange, Serializable
    {
        private int groupId;

        public PendingRemoveGroup(int groupId)
        {
            this.groupId = groupId;
        }

        public void applyToInfoObject(ICalendar ical) throws SDKException
        {
            ical.removeGroup(groupId);
        }
    }

    private static class PendingAddDate implements PendingChange, Serializable
    {
        private int year, month, day;

        PendingAddDate(int year, int month, int day)
        {
            this.year    = year;
            this.month   = month;
            this.day    = day;
        }

        public void applyToInfoObject(ICalendar ical) throws SDKException
        {
            IBusinessCalendarDays runDays = ical.getDays();
            // Every single marked day gets a new group ID of its own, so removeGroup on it removes
            // only that day.
            runDays.add(day, month, year, day, month, year, -1, -1, runDays.getNextGroupID());
        }
    }

    /**
     * This is an internal convenience class so there's not that much duplication.
     */
    private static abstract class PendingRecurrence implements PendingChange, Serializable
    {
        protected Date startDate;
        protected Date endDate;

        PendingRecurrence(Date startDate, Date endDate)
        {
            this.startDate = startDate;
            this.endDate = endDate;
        }

    } // PendingRecurrence

    /**
     * PendingRecurrence implementation that represents a recurrence by day of the month.
     */
    private static class PendingRecurrenceByDayOfMonth extends PendingRecurrence implements Serializable
    {
        private int dayOfMonth;

        PendingRecurrenceByDayOfMonth(int dayOfMonth, Date startDate, Date endDate)
        {
            super(startDate, endDate);
            this.dayOfMonth = dayOfMonth;
        }

        public void applyToInfoObject(ICalendar ical) throws SDKException
        {
            // Partial years at the start and end of the range are added as individual dates
            int startYear = startDate != null ? startDate.getYear() + 1900 : MIN_YEAR; // Date.getYear is relative to 1900
            // Without dates the range runs from MIN_YEAR to MAX_YEAR, and both trimming branches
            // below are skipped.
            int endYear   = endDate != null ? endDate.getYear() + 1900 : MAX_YEAR;
            IBusinessCalendarDays days = ical.getDays();
            // All dates of this recurrence share one group ID, so a single removeGroup removes all
            // of them.
            int groupId = days.getNextGroupID();

            int startMonth = 0;
            int endMonth = 11;
            if(startDate != null)
            {
                // Moves to the next month when the start day is past dayOfMonth. E.g. start March
                // 20 with dayOfMonth 15 gives month 3 (April). A December start can give 12; the
                // loop below then adds nothing.
                startMonth = (startDate.getDate() <= dayOfMonth) ? startDate.getMonth() : startDate.getMonth() + 1;
            }
            if(endDate != null)
            {
                // Moves back a month when the end day is before dayOfMonth; a January end can give
                // -1, which again adds nothing.
                endMonth = (endDate.getDate() >= dayOfMonth) ? endDate.getMonth() : endDate.getMonth() - 1;
            }

            // Several types of range started ending with a specific date combination exists :
            // There is the same year interval : [startYear|..|..|endYear]
            if(startYear == endYear)
            {
                // Start and end fall in one year, so only months startMonth..endMonth are added,
                // each as a single date.
                addIndividualDates(days, groupId, dayOfMonth, startMonth, endMonth, startYear);
                return;
            }
            // There is a startYear interval : [startYears,  ...,  12]
            if(startYear != MIN_YEAR && startMonth != 0)
            {
                // A partial first year is written as single dates. E.g. start 2024-03-20 with day
                // 15 adds April..December 2024, and whole years begin at 2025.
                addIndividualDates(days, groupId, dayOfMonth, startMonth, 11, startYear);
                ++startYear;
            }
            // There is an endYear interval : [1,  ...,  endMonth]
            if(endYear != MAX_YEAR && endMonth != 11)
            {
                // The same trimming for the last year: January..endMonth of endYear as single
                // dates, and whole years end one year earlier.
                addIndividualDates(days, groupId, dayOfMonth, 0, endMonth, endYear);
                --endYear;
            }

            // The remaining full years, if any : [startYears,  ...,  endYear]
            if(startYear <= endYear)
                addRecurringRange(days, groupId, dayOfMonth, startYear, endYear);

        } // applyToInfoObject

        private void addIndividualDates(IBusinessCalendarDays days, int groupId, int day, int startMonth, int endMonth, int year)
        {
            // A fresh Calendar in the default time zone, since this static class cannot reach the
            // model's calendar field.
            Calendar cal = Calendar.getInstance();
            for(int i = startMonth; i <= endMonth; ++i)
            {
                cal.set(year, i, day);
                // A lenient Calendar rolls invalid days forward, e.g. April 31 becomes May 1. The
                // check skips such months rather than marking the wrong day.
                if(cal.get(Calendar.MONTH) == i && cal.get(Calendar.DAY_OF_MONTH) == day)
                     days.add(day, i , year, // startdate
                              day, i , year, // enddate
                              -1, -1,        // dayofweek, weekocurrence
                              groupId);      // groupId
            }
        } // end addIndividualDates(.)

        private void addRecurringRange(IBusinessCalendarDays days, int groupId, int day, int startYear, int endYear)
        {
                // Month -1 in both the start and end positions, with whole years from startYear to
                // endYear.
                days.add(day, -1, startYear, // startdate
                         day, -1, endYear, // enddate
                         -1, -1,        // dayofweek, weekocurrence
                         groupId);      // groupId
        }
    } // PendingRecurrenceByDayOfMonth

    /**
     * This PendingRecurrence implementation represents recurrence by day of the week.
     */
    private static class PendingRecurrenceByDayOfWeek extends PendingRecurrence implements Serializable
    {
        private int dayOfWeek;
        private int weekOfMonth;

        PendingRecurrenceByDayOfWeek(int dayOfWeek, int weekOfMonth, Date startDate, Date endDate)
        {
            super(startDate, endDate);
            this.dayOfWeek = dayOfWeek;
            this.weekOfMonth = weekOfMonth;
        }

        public void applyToInfoObject(ICalendar ical) throws SDKException
        {
            // A null start becomes January 1 of MIN_YEAR.
            int startYear  = startDate != null ? startDate.getYear() + 1900 : MIN_YEAR; // need +1900 because of Date.getYear
            int startMonth = startDate != null ? startDate.getMonth() : 0;
            int startDay   = startDate != null ? startDate.getDate() : 1;

            // A null end becomes December 31 of MAX_YEAR. The range is passed as a whole, with no
            // per-year trimming.
            int endYear  = endDate != null ? endDate.getYear() + 1900 : MAX_YEAR;
            int endMonth = endDate != null ? endDate.getMonth() : 11;
            int endDay   = endDate != null ? endDate.getDate() : 31;

            IBusinessCalendarDays days = ical.getDays();
            days.add(startDay, startMonth, startYear,
                     endDay, endMonth, endYear,
                     dayOfWeek, weekOfMonth, days.getNextGroupID());
        }

    } // PendingRecurrenceByDayOfWeek

    /**
     * Get the resource bundle using the current locale.
     * @return previous bundle if set or a new bundle of current locale
     */
    private ResourceBundle getBundle()
    {
        // Also covers the null left by deserialization of the transient field.
        if(bundle == null)
            bundle = ResourceBundle.getBundle(DEFAULT_BUNDLE, locale);
        return bundle;
    }
}
