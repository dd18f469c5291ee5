package com.torvevia.webutil.shared;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.faces.model.SelectItem;

/**
 * Holds data that will be used by the popup calendar widget.
 */
public class CalendarData implements Serializable {
    /** Used to generate a same id for this object when serialized/deserialized. */
    private static final long serialVersionUID = 4816213030884644856L;

    private final List minutes = new ArrayList();
    private final List hours = new ArrayList();
    private final List amPmPeriods = new ArrayList();

    private String monthsJSON;
    private String weekdaysJSON;
    private int monthPosition = 2;
    private int dayPosition = 2;
    private int yearPosition = 2;

    private String delimiter1 = "";
    private String delimiter2 = "/";
    private String delimiter3 = "/";
    private String delimiter4 = "";

    private Date startDate;
    private Date endDate;
    private String startDateHour = "12";
    private String startDateMinute = "0";
    private String startDatePeriodId = "0";
    private String endDateHour = "12";
    private String endDateMinute = "0";
    private String endDatePeriodId = "0";

    private SimpleDateFormat dateInstance;
    private Locale locale;
    private TimeZone timeZone;
    private boolean show24HourClock = false; // 12 hour clock by default

    /**
     * Creates a popup calendar data object.
     * 
     * @param locale locale
     * @param timeZone time zone
     */
    public CalendarData(Locale locale, TimeZone timeZone) {
        // The formatter takes the given time zone, so start and end dates are parsed and formatted
        // in that zone. The same zone is handed to CalendarUtils when the date is combined with
        // the time.
        dateInstance = CalendarUtils.getDateFormat(locale);
        this.timeZone = timeZone;
        dateInstance.setTimeZone(this.timeZone);

        // Both dates default to now. init() derives the matching hour, minute and period defaults
        // from the current time in the same zone.
        startDate = new Date();
        endDate = new Date();

        // locale and timeZone must both be set before init() runs, because init() reads both.
        this.locale = locale;

        init();
    }

    /**
     * Initializes the calendar.
     */
    private void init() {
        GregorianCalendar gCal = new GregorianCalendar(timeZone);

        // This decides both the hour list (01-12 or 00-23) and how
        // getStartDateAsDate/getEndDateAsDate combine the time.
        show24HourClock = CalendarUtils.doesLocaleUse24HourClock(locale);

        // generate the AM and PM period select items for the selectItems tag,
        // i18n versions
        DateFormatSymbols localDateSymbols = new DateFormatSymbols(locale);
        String[] amPmStrings = localDateSymbols.getAmPmStrings();

        amPmPeriods.clear();
        // Item values "0" and "1" are the period ids; the as-Date getters treat any id other than
        // "0" as PM. DateFormatSymbols puts AM at index 0 and PM at index 1.
        amPmPeriods.add(new SelectItem("0", amPmStrings[0])); // "AM" or its
        // respective i18n
        // equivalent
        amPmPeriods.add(new SelectItem("1", amPmStrings[1])); // "PM" or its
        // respective i18n
        // equivalent

        // compute the initial period for the selectItem
        if (gCal.get(Calendar.HOUR_OF_DAY) > 11) {
            // Hours 12-23 of the current time in timeZone preselect PM; earlier hours keep the
            // default "0".
            startDatePeriodId = "1"; // "PM"
            endDatePeriodId = "1"; // "PM"
        }

        // generate the monthNames JSON array
        // in a normal case it will be something like:
        // ["January","February","March","April","May","June","July","August","September","October","November","December"]
        String[] months = localDateSymbols.getMonths();
        StringBuffer monthsBuffer = new StringBuffer("[");
        String monthsDelimiter = "";
        for (int i = 0; i <= Calendar.DECEMBER; i++) {
            // Names are quoted as-is. getMonths() has a 13th entry (empty for Gregorian), which
            // the loop skips.
            monthsBuffer.append(monthsDelimiter).append("\"").append(months[i]).append("\"");
            monthsDelimiter = ",";
        }
        monthsBuffer.append("]");
        monthsJSON = monthsBuffer.toString();

        // generate the dayNames array
        // in a normal case it will be something like:
        // ["Sun","Mon","Tue","Wed","Thu","Fri","Sat"]
        String[] weekdays = localDateSymbols.getShortWeekdays();
        StringBuffer weekdaysBuffer = new StringBuffer("[");
        String weekdaysDelimiter = "";
        // start at 1 because the 0-th element is an empty string for the Gregorian
        // format symbols.
        for (int i = 1; i < weekdays.length; i++) {
            // Indices 1-7 are SUNDAY through SATURDAY, so the array always starts on Sunday
            // whatever the locale's first weekday.
            weekdaysBuffer.append(weekdaysDelimiter).append("\"").append(weekdays[i]).append("\"");
            weekdaysDelimiter = ",";
        }
        weekdaysBuffer.append("]");
        weekdaysJSON = weekdaysBuffer.toString();

        // now compute the yearPosition, monthPosition, and dayPosition and
        // also the delimiters
        SimpleDateFormat sdf = CalendarUtils.getDateFormat(locale);
        // Only the pattern is used here. For "MM/dd/yy" this gives month 1, day 2, year 3 and
        // delimiters "", "/", "/", "".
        String datePattern = sdf.toPattern();
        DateFieldPositions dateFieldPositions = new DateFieldPositions(datePattern);
        delimiter1 = dateFieldPositions.getDelimiter1();
        delimiter2 = dateFieldPositions.getDelimiter2();
        delimiter3 = dateFieldPositions.getDelimiter3();
        delimiter4 = dateFieldPositions.getDelimiter4();
        yearPosition = dateFieldPositions.getYearPosition();
        monthPosition = dateFieldPositions.getMonthPosition();
        dayPosition = dateFieldPositions.getDayPosition();

        int hourAdjustment = 0;
        int numHours = 24;

        if (!show24HourClock) { // 12-hour format
            // 12-hour items are offset by one to run 01..12; 24-hour items run 00..23.
            hourAdjustment = 1;
            numHours = 12;
        }

        // generate the list of hours, 00 up to 23 or 01 up to 12
        for (int i = 0; i < numHours; i++) {
            // Zero-pads to two digits: single-digit values are 0-9 on a 24-hour clock but 1-9 (i <
            // 9) on a 12-hour clock.
            if ((show24HourClock && (i < 10)) || (!show24HourClock && (i < 9))) {
                hours.add(new SelectItem(new StringBuffer().append("0")
                        .append(i + hourAdjustment).toString()));
            } else {
                hours.add(new SelectItem(String.valueOf(i + hourAdjustment)));
            }
        }

        // now compute the initial hour selection for the selectItem
        int currentHour = gCal.get(Calendar.HOUR_OF_DAY);
        startDateHour = CalendarUtils.getLocaleAdjustedHourString(currentHour, locale);

        // now copy this hour also to the end date
        endDateHour = startDateHour;

        // generate the list of minutes from 00 up to and including 59
        for (int i = 0; i < 60; i++) {
            if (i <= 9) {
                // Minute values are always two digits, 00..59.
                minutes.add(new SelectItem(new StringBuffer().append("0").append(i).toString()));
            } else {
                minutes.add(new SelectItem(String.valueOf(i)));
            }
        }

        // now compute the initial minute selection
        int currentMin = gCal.get(Calendar.MINUTE);

        // Padded the same way as the minute items, so the initial selection equals one of their
        // values (7 becomes "07").
        if (currentMin <= 9) {
            startDateMinute = new StringBuffer().append("0").append(currentMin).toString();
        } else {
            startDateMinute = String.valueOf(currentMin);
        }

        // now copy this minute also to the end date
        endDateMinute = startDateMinute;
    }

    /**
     * @return monthsString
     */
    public String getMonthsJSON() {
        return monthsJSON;
    }

    /**
     * @param monthsJSON months string
     */
    public void setMonthsJSON(String monthsJSON) {
        this.monthsJSON = monthsJSON;
    }

    /**
     * @return dayNamesString
     */
    public String getWeekdaysJSON() {
        return weekdaysJSON;
    }

    /**
     * @param weekdaysJSON days of the week string
     */
    public void setWeekdaysJSON(String weekdaysJSON) {
        this.weekdaysJSON = weekdaysJSON;
    }

    /**
     * @return monthPosition
     */
    public int getMonthPosition() {
        return monthPosition;
    }

    /**
     * @param monthPosition month position
     */
    public void setMonthPosition(int monthPosition) {
        this.monthPosition = monthPosition;
    }

    /**
     * @return dayPosition
     */
    public int getDayPosition() {
        return dayPosition;
    }

    /**
     * @param dayPosition day position
     */
    public void setDayPosition(int dayPosition) {
        this.dayPosition = dayPosition;
    }

    /**
     * @return yearPosition
     */
    public int getYearPosition() {
        return yearPosition;
    }

    /**
     * @param yearPosition year position
     */
    public void setYearPosition(int yearPosition) {
        this.yearPosition = yearPosition;
    }

    /**
     * @return dateFieldDelimeter
     */
    public String getDateFieldDelimeter() {
        // Only the separator between the first and second date fields is returned.
        return delimiter2;
    }

    /**
     * @return delimiter1
     */
    public String getDelimiter1() {
        return delimiter1;
    }

    /**
     * @return delimiter2
     */
    public String getDelimiter2() {
        return delimiter2;
    }

    /**
     * @return delimiter3
     */
    public String getDelimiter3() {
        return delimiter3;
    }

    /**
     * @return delimiter4
     */
    public String getDelimiter4() {
        return delimiter4;
    }

    /**
     * Sets the dateFieldDelimeter, DO NOT USE THIS METHOD SINCE IT'S ONLY HERE TO
     * SATISFY THE BINDING PROPERTIES !
     * 
     * @param dateFieldDelimeter date field delimeter
     */
    public void setDateFieldDelimeter(String dateFieldDelimeter) {
        // Leading and trailing delimiters are cleared and both inner ones take the argument; the
        // field positions are unchanged.
        this.delimiter1 = "";
        this.delimiter2 = dateFieldDelimeter;
        this.delimiter3 = dateFieldDelimeter;
        this.delimiter4 = "";
    }

    /**
     * @return date, hour, minute and A.M. or P.M. concatenated in a single Date object
     */
    public Date getStartDateAsDate() {
        String amPm = "AM";

        if (!startDatePeriodId.equals("0")) {
            amPm = "PM";
        }

        // The stored date goes out as a string in dateInstance's pattern and is rebuilt with that
        // same pattern and zone. Only the fields that pattern keeps survive.
        return CalendarUtils.constructDateTime(getStartDate(), startDateHour, startDateMinute,
                amPm, dateInstance.toPattern(), show24HourClock, dateInstance.getTimeZone());
    }

    /**
     * @return startDate string
     */
    public String getStartDate() {
        return dateInstance.format(startDate);
    }

    /**
     * @param aDate stores the date string
     */
    public void setStartDate(String aDate) {
        try {
            // A string that fails to parse leaves the previous date in place.
            startDate = dateInstance.parse(aDate);
        } catch (ParseException pe) {
            // keep the previous date when the string cannot be parsed
        }
    }

    /**
     * @return date, hour, minute and A.M. or P.M. concatenated in a single Date object
     */
    public Date getEndDateAsDate() {
        String amPm = "AM";

        if (!endDatePeriodId.equals("0")) {
            amPm = "PM";
        }

        return CalendarUtils.constructDateTime(getEndDate(), endDateHour, endDateMinute, amPm,
                dateInstance.toPattern(), show24HourClock, dateInstance.getTimeZone());
    }

    /**
     * @return endDate string
     */
    public String getEndDate() {
        return dateInstance.format(endDate);
    }

    /**
     * @param aDate stores the date string
     */
    public void setEndDate(String aDate) {
        try {
            endDate = dateInstance.parse(aDate);
        } catch (ParseException pe) {
            // keep the previous date when the string cannot be parsed
        }
    }

    /**
     * @return startDateHour
     */
    public String getStartDateHour() {
        return startDateHour;
    }

    /**
     * @param startDateHour starting hour
     */
    public void setStartDateHour(String startDateHour) {
        this.startDateHour = startDateHour;
    }

    /**
     * @return startDateMinute
     */
    public String getStartDateMinute() {
        return startDateMinute;
    }

    /**
     * @param startDateMinute start date minute
     */
    public void setStartDateMinute(String startDateMinute) {
        this.startDateMinute = startDateMinute;
    }

    /**
     * @return startDatePeriodId
     */
    public String getStartDatePeriodId() {
        return startDatePeriodId;
    }

    /**
     * @param startDatePeriodId start date period id
     */
    public void setStartDatePeriodId(String startDatePeriodId) {
        this.startDatePeriodId = startDatePeriodId;
    }

    /**
     * @return endDateHour
     */
    public String getEndDateHour() {
        return endDateHour;
    }

    /**
     * @param endDateHour end date hour
     */
    public void setEndDateHour(String endDateHour) {
        this.endDateHour = endDateHour;
    }

    /**
     * @return endDateMinute
     */
    public String getEndDateMinute() {
        return endDateMinute;
    }

    /**
     * @param endDateMinute end date minute
     */
    public void setEndDateMinute(String endDateMinute) {
        this.endDateMinute = endDateMinute;
    }

    /**
     * @return endDatePeriodId
     */
    public String getEndDatePeriodId() {
        return endDatePeriodId;
    }

    /**
     * @param endDatePeriodId end date period id
     */
    public void setEndDatePeriodId(String endDatePeriodId) {
        this.endDatePeriodId = endDatePeriodId;
    }

    /**
     * @return minutes
     */
    public List getMinutes() {
        return minutes;
    }

    /**
     * @return hours
     */
    public List getHours() {
        return hours;
    }

    /**
     * @return amPmPeriods
     */
    public List getAmPmPeriods() {
        return amPmPeriods;
    }

    /**
     * @return show24HourClock
     */
    public boolean getShow24HourClock() {
        return show24HourClock;
    }
}
