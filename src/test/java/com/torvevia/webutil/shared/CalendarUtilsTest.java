package com.torvevia.webutil.shared;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class CalendarUtilsTest {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");

    /** Locale patterns widen to four-digit years; ". " collapses first. */
    @Test
    public void fourDigitYearPatterns() {
        assertEquals("M/d/yyyy h:mm a", CalendarUtils.toY4FormatString("M/d/yy h:mm a"));
        assertEquals("dd.MM.yyyy", CalendarUtils.toY4FormatString("dd. MM. yy"));
        assertEquals("yyyy/MM/dd", CalendarUtils.toY4FormatString("y/MM/dd"));
        assertEquals("yyyy-MM-dd", CalendarUtils.toY4FormatString("yyyy-MM-dd"));
        assertEquals("M/d/yyyy", CalendarUtils.getDateFormat(Locale.US).toPattern());
        assertEquals("dd.MM.yyyy, HH:mm", CalendarUtils.getDateTimeFormat(Locale.GERMANY));
    }

    /** Hours for 12- and 24-hour locales, times of day in milliseconds, and the time pattern split into markers. */
    @Test
    public void hoursAndTimeOfDay() {
        assertEquals("12 01 09 12 01 11", CalendarUtils.getLocaleAdjustedHourString(0, Locale.US) + " "
                + CalendarUtils.getLocaleAdjustedHourString(1, Locale.US) + " "
                + CalendarUtils.getLocaleAdjustedHourString(9, Locale.US) + " "
                + CalendarUtils.getLocaleAdjustedHourString(12, Locale.US) + " "
                + CalendarUtils.getLocaleAdjustedHourString(13, Locale.US) + " "
                + CalendarUtils.getLocaleAdjustedHourString(23, Locale.US));
        assertEquals("00 07 23", CalendarUtils.getLocaleAdjustedHourString(0, Locale.GERMANY) + " "
                + CalendarUtils.getLocaleAdjustedHourString(7, Locale.GERMANY) + " "
                + CalendarUtils.getLocaleAdjustedHourString(23, Locale.GERMANY));
        assertEquals(34200000, CalendarUtils.getTimeInMilliseconds("9", "30"));
        assertEquals(0, CalendarUtils.getClockTimeOffset("12", "0", "0"));
        assertEquals(44100000, CalendarUtils.getClockTimeOffset("12", "1", "15"));
        assertEquals(77400000, CalendarUtils.getClockTimeOffset("9", "1", "30"));
        assertEquals(Arrays.asList("_12hour1", ":", "_minute2", " ", "_ampm"), CalendarUtils.dateTimeLocalization(Locale.US));
        assertEquals(Arrays.asList("_24hour2", ":", "_minute2"), CalendarUtils.dateTimeLocalization(Locale.GERMANY));
        assertEquals("AM PM", CalendarUtils.getAmPmStrings(Locale.US)[0] + " " + CalendarUtils.getAmPmStrings(Locale.US)[1]);
    }

    /** Date text plus hour, minute and AM/PM in a zone; text that does not parse gives the current time. */
    @Test
    public void constructDateTime() {
        assertEquals(Date.UTC(104, 2, 5, 21, 5, 0), CalendarUtils.constructDateTime("05/03/2004", "9", "5", "pm", false, UTC).getTime());
        assertEquals(Date.UTC(104, 2, 5, 0, 5, 0), CalendarUtils.constructDateTime("05/03/2004", "12", "05", "AM", false, UTC).getTime());
        assertEquals(Date.UTC(104, 2, 5, 12, 0, 0), CalendarUtils.constructDateTime("05/03/2004", "12", "00", "PM", false, UTC).getTime());
        assertEquals(Date.UTC(104, 2, 5, 6, 0, 0), CalendarUtils.constructDateTime("3/5/2004", "7", "00", "x", "M/d/yyyy", true, BERLIN).getTime());
        assertEquals(Date.UTC(104, 2, 5, 20, 0, 0), CalendarUtils.constructDateTime("3/5/2004", "9", "00", "nachm.",
                "M/d/yyyy", new String[] { "vorm.", "nachm." }, false, BERLIN).getTime());
        long before = System.currentTimeMillis();
        long now = CalendarUtils.constructDateTime("not a date", "10", "00", "AM", false, UTC).getTime();
        assertTrue(now >= before && now <= System.currentTimeMillis());
    }

    /** The date picker bean: "y.m.d", hour, minute and AM/PM (-1 for 24 hours) read in a zone, printed in GMT. */
    @Test
    public void javascriptCalendarQueryDate() {
        CalendarUtils.JavascriptCalendar cal = new CalendarUtils.JavascriptCalendar();
        cal.setDate("2004.6.1");
        cal.setHour(14);
        cal.setMinute(30);
        assertEquals("2004-06-01-12-30", cal.getQueryDate(null, BERLIN));
        cal.setAmpm(0);
        cal.setHour(12);
        assertEquals("2004-05-31-22-30", cal.getQueryDate(null, BERLIN));
        cal.setAmpm(1);
        cal.setHour(2);
        cal.setMinute(75);
        assertEquals("2004-06-01-13-15", cal.getQueryDate(null, BERLIN));
    }
}
