/*
 * Tests the popup calendar bean and the field-position parser it uses. A bean built from a locale
 * and a zone combines the date text, hour, minute and AM/PM period set on it into one Date. The
 * helper at() works out the expected instant in the same New York zone. The parser turns a date
 * pattern into the positions of year, month and day and the text around them.
 */
package com.torvevia.webutil.shared;

import static org.junit.Assert.*;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.faces.model.SelectItem;

import org.junit.Test;

public class CalendarDataTest {

    /**
     * The bean and the expected values both use this zone, so the compared instants agree whatever
     * the machine's own zone is.
     */
    private static final TimeZone NY = TimeZone.getTimeZone("America/New_York");

    /**
     * The month is given from 1 and turned into the zero-based field; clear() zeroes seconds and
     * milliseconds so only the given fields count.
     */
    private static long at(int y, int m, int d, int h, int min) {
        GregorianCalendar cal = new GregorianCalendar(NY);
        cal.clear();
        cal.set(y, m - 1, d, h, min);
        return cal.getTimeInMillis();
    }

    /** The popup calendar bean as a page binds it: the date text, hour, minute and period give back one Date. */
    @Test
    public void beanGivesBackTheChosenDateAndTime() {
        CalendarData us = new CalendarData(Locale.US, NY);
        us.setStartDate("3/5/2024");
        us.setStartDateHour("09");
        us.setStartDateMinute("30");
        // Period 1 is PM, so 09:30 becomes 21:30.
        us.setStartDatePeriodId("1");
        assertEquals(at(2024, 3, 5, 21, 30), us.getStartDateAsDate().getTime());
        us.setEndDate("12/31/2024");
        us.setEndDateHour("12");
        us.setEndDateMinute("05");
        // Hour 12 with period 0 is midnight: 12:05 AM gives 00:05.
        us.setEndDatePeriodId("0");
        assertEquals(at(2024, 12, 31, 0, 5), us.getEndDateAsDate().getTime());
        us.setEndDate("31.12.2024");
        assertEquals("12/31/2024", us.getEndDate());

        assertFalse(us.getShow24HourClock());
        // A 12-hour locale lists hours 01 to 12 and minutes 00 to 59 as two-digit values.
        assertEquals(12, us.getHours().size());
        assertEquals("01", ((SelectItem) us.getHours().get(0)).getValue());
        assertEquals("12", ((SelectItem) us.getHours().get(11)).getValue());
        assertEquals("59", ((SelectItem) us.getMinutes().get(59)).getValue());
        assertEquals("PM", ((SelectItem) us.getAmPmPeriods().get(1)).getLabel());
        // US dates run month, day, year, so the positions are 1, 2, 3 and both delimiters are "/".
        assertEquals("[1,2,3,/,/]", "[" + us.getMonthPosition() + "," + us.getDayPosition() + "," + us.getYearPosition()
                + "," + us.getDelimiter2() + "," + us.getDelimiter3() + "]");
        assertTrue(us.getMonthsJSON().startsWith("[\"January\","));
        assertTrue(us.getMonthsJSON().endsWith(",\"December\"]"));
        assertEquals("[\"Sun\",\"Mon\",\"Tue\",\"Wed\",\"Thu\",\"Fri\",\"Sat\"]", us.getWeekdaysJSON());

        CalendarData de = new CalendarData(Locale.GERMANY, NY);
        de.setStartDate("05.03.2024");
        // The German locale uses a 24-hour clock, so hour 21 is taken as it is and no period is
        // set.
        de.setStartDateHour("21");
        de.setStartDateMinute("30");
        assertEquals(at(2024, 3, 5, 21, 30), de.getStartDateAsDate().getTime());
        assertTrue(de.getShow24HourClock());
        assertEquals(24, de.getHours().size());
        assertEquals("00", ((SelectItem) de.getHours().get(0)).getValue());
        assertEquals("[2,1,3,.]", "[" + de.getMonthPosition() + "," + de.getDayPosition() + "," + de.getYearPosition()
                + "," + de.getDateFieldDelimeter() + "]");
    }

    /** Field order and delimiters of date patterns, quoted literals unquoted. */
    @Test
    public void dateFieldPositions() {
        // Delimiter 1 is the text before the first field and delimiter 4 the text after the last;
        // here delimiter 1 is empty and 年, 月, 日 follow year, month and day.
        DateFieldPositions zh = new DateFieldPositions("yyyy'年'M'月'd'日'");
        assertEquals("1 2 3 | 年 月 日", zh.getYearPosition() + " " + zh.getMonthPosition() + " " + zh.getDayPosition() + " |"
                + zh.getDelimiter1() + " " + zh.getDelimiter2() + " " + zh.getDelimiter3() + " " + zh.getDelimiter4());
        // Day comes first and year last, and the quoted brackets become the first and last
        // delimiters.
        DateFieldPositions iso = new DateFieldPositions("'['dd-MM-yyyy']'");
        assertEquals("3 2 1 [ - - ]", iso.getYearPosition() + " " + iso.getMonthPosition() + " " + iso.getDayPosition() + " "
                + iso.getDelimiter1() + " " + iso.getDelimiter2() + " " + iso.getDelimiter3() + " " + iso.getDelimiter4());
    }
}
