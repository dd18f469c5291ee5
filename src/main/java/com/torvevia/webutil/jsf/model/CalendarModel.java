package com.torvevia.webutil.jsf.model;

import java.util.Date;

/**
 Interface abstracting a calendar model.  To use with the Calendar 
 component, you only need to implement this interface in your bean as a 
 bean property.  The calendar will call back to get start/end dates of the shaded regions
 and descriptions of the regions.

 */
public interface CalendarModel {

    /**
    Interface describing a Date Group of the calendar
    */
    public interface DateGroup {
        /**
         * Identifier passed to removeGroup.
         */
        public int getID();

        public String getDescription();
        
        public boolean isRecurring();
    };

    /**
    Wildcard value.  Broaden the search to the max range.  In the Calendar component,
    this usually means the end points of the month.
    
    */
    public static final int ALL = -1;
    
    /**
     * Whether the given day is marked.
     */
    public boolean isMarkedDay(int year, int month, int day);
    
    /**
    Get all of the groups that a date belongs to.  Use ALL for 
    wildcard searching
    */
    public DateGroup[] getDateGroups(int year, int month, int day);

    /**
    Get all of the days that have been marked as special in a given month.  Use ALL for 
    wildcard searching.

    @param year Year in normal format
    @param month zero based month, Unix style
    
    */
    public boolean[] getMarkedDaysInMonth(int year, int month);

    /**
    Remove a group from being used in the calendar
    */
    public void removeGroup(int id);
    
    /**
     * Undoes markDay for that day.
     */
    public void removeMarkedDay(int year, int month, int day);

    /**
    Mark a day for future use
    */
    public void markDay(int year, int month, int day);

    /**
    Add a recurring event
    */
    public void addRecurringByDayOfWeek(int dayOfWeek, int weekOfMonth, Date startDate, Date endDate);
    
    /**
     * Unlike addRecurringByDayOfWeek, this takes no week of the month.
     */
    public void addRecurringByDayOfMonth(int dayOfMonth, Date startDate, Date endDate);
}
