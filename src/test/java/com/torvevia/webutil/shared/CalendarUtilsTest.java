/*
 * Tests static calendar helpers and the JavascriptCalendar bean. The helpers widen date patterns
 * to four-digit years, render hours for 12- and 24-hour locales and build times of day in
 * milliseconds. They also make a Date from date text, hour, minute and period in a zone. The bean
 * prints a query date in GMT and generates a formatting script, which one test runs in the Rhino
 * engine against SimpleDateFormat. The last test renders twelve months of a calendar object,
 * loaded from a repository data file, as HTML.
 */
package com.torvevia.webutil.shared;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.Repository;
import com.crystaldecisions.sdk.plugin.desktop.calendar.ICalendar;

import org.junit.Test;

public class CalendarUtilsTest {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");

    /** Locale patterns widen to four-digit years; ". " collapses first. */
    @Test
    public void fourDigitYearPatterns() {
        // "yy" and a single "y" both become "yyyy"; "dd. MM. yy" first loses the space after each
        // dot.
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
        // US hours print 0 as 12 and 13 as 01, always two digits.
        assertEquals("12 01 09 12 01 11", CalendarUtils.getLocaleAdjustedHourString(0, Locale.US) + " "
                + CalendarUtils.getLocaleAdjustedHourString(1, Locale.US) + " "
                + CalendarUtils.getLocaleAdjustedHourString(9, Locale.US) + " "
                + CalendarUtils.getLocaleAdjustedHourString(12, Locale.US) + " "
                + CalendarUtils.getLocaleAdjustedHourString(13, Locale.US) + " "
                + CalendarUtils.getLocaleAdjustedHourString(23, Locale.US));
        assertEquals("00 07 23", CalendarUtils.getLocaleAdjustedHourString(0, Locale.GERMANY) + " "
                + CalendarUtils.getLocaleAdjustedHourString(7, Locale.GERMANY) + " "
                + CalendarUtils.getLocaleAdjustedHourString(23, Locale.GERMANY));
        // 9 × 3,600,000 + 30 × 60,000 = 34,200,000.
        assertEquals(34200000, CalendarUtils.getTimeInMilliseconds("9", "30"));
        // The arguments are hour, period and minute: 12 AM is 0; 12 PM and 15 is 43,200,000 +
        // 900,000; 9 PM and 30 is 21 hours, 75,600,000 + 1,800,000.
        assertEquals(0, CalendarUtils.getClockTimeOffset("12", "0", "0"));
        assertEquals(44100000, CalendarUtils.getClockTimeOffset("12", "1", "15"));
        assertEquals(77400000, CalendarUtils.getClockTimeOffset("9", "1", "30"));
        // "h:mm a" splits into a one-digit 12-hour marker, a two-digit minute and a period marker,
        // with the literals kept between them.
        assertEquals(Arrays.asList("_12hour1", ":", "_minute2", " ", "_ampm"), CalendarUtils.dateTimeLocalization(Locale.US));
        assertEquals(Arrays.asList("_24hour2", ":", "_minute2"), CalendarUtils.dateTimeLocalization(Locale.GERMANY));
        assertEquals("AM PM", CalendarUtils.getAmPmStrings(Locale.US)[0] + " " + CalendarUtils.getAmPmStrings(Locale.US)[1]);
    }

    /** Date text plus hour, minute and AM/PM in a zone; text that does not parse gives the current time. */
    @Test
    public void constructDateTime() {
        // The default pattern reads "05/03/2004" as 5 March, and a lower-case "pm" still counts;
        // Date.UTC counts years from 1900 and months from zero.
        assertEquals(Date.UTC(104, 2, 5, 21, 5, 0), CalendarUtils.constructDateTime("05/03/2004", "9", "5", "pm", false, UTC).getTime());
        assertEquals(Date.UTC(104, 2, 5, 0, 5, 0), CalendarUtils.constructDateTime("05/03/2004", "12", "05", "AM", false, UTC).getTime());
        assertEquals(Date.UTC(104, 2, 5, 12, 0, 0), CalendarUtils.constructDateTime("05/03/2004", "12", "00", "PM", false, UTC).getTime());
        // With the 24-hour flag set the period "x" is ignored; 07:00 in Berlin in March is 06:00
        // UTC.
        assertEquals(Date.UTC(104, 2, 5, 6, 0, 0), CalendarUtils.constructDateTime("3/5/2004", "7", "00", "x", "M/d/yyyy", true, BERLIN).getTime());
        // Given period names are matched in order, so "nachm." is PM: 21:00 Berlin is 20:00 UTC.
        assertEquals(Date.UTC(104, 2, 5, 20, 0, 0), CalendarUtils.constructDateTime("3/5/2004", "9", "00", "nachm.",
                "M/d/yyyy", new String[] { "vorm.", "nachm." }, false, BERLIN).getTime());
        long before = System.currentTimeMillis();
        // Text that does not parse falls back to the current time, so the result must lie between
        // the two clock readings.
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
        // With AM/PM left at its default the hour is 24-hour: 14:30 on 1 June in Berlin, two hours
        // ahead in summer, is 12:30 GMT.
        assertEquals("2004-06-01-12-30", cal.getQueryDate(null, BERLIN));
        cal.setAmpm(0);
        cal.setHour(12);
        // AM with hour 12 is 00:30 Berlin, which is 22:30 on the day before in GMT.
        assertEquals("2004-05-31-22-30", cal.getQueryDate(null, BERLIN));
        cal.setAmpm(1);
        cal.setHour(2);
        cal.setMinute(75);
        // PM with hour 2 and minute 75 gives 14:75, which rolls over to 15:15 Berlin and 13:15
        // GMT.
        assertEquals("2004-06-01-13-15", cal.getQueryDate(null, BERLIN));
    }

    /** The formatter script: the locale's names in its arrays, and formatJsDate building the pattern's fields and literals. */
    @Test
    public void jsDateFormatter() {
        ResourceBundle r = ResourceBundle.getBundle("com.torvevia.clientaction.shared.PlatformResources", Locale.US);
        String js = new CalendarUtils.JavascriptCalendar().getJsDateFormatter(Locale.US, BERLIN, "dd/MM/yyyy 'at' hh:mm a zzz");
        assertTrue(js.startsWith("<script language=\"javascript\">\rvar g_AbvMonthNames=new Array('Jan','Feb',"));
        assertTrue(js.contains("\rvar g_AbvDayNames=new Array('" + r.getString("schedule.calendar.su") + "','"));
        // Calendar day names are the first two letters of the short names, in upper case.
        assertTrue(js.contains("\rvar g_CalDayNames=new Array('" + r.getString("schedule.calendar.su").substring(0, 2).toUpperCase() + "','"));
        assertTrue(js.contains("\rvar g_DayNames=new Array('" + r.getString("schedule.runtime.sunday") + "','"));
        // The zone names depend on whether Berlin is on summer time at the moment the test runs.
        boolean dst = BERLIN.inDaylightTime(new Date());
        assertTrue(js.contains("\rvar g_TimeZoneOffset=new Array('" + BERLIN.getDisplayName(dst, TimeZone.LONG, Locale.US) + "','"
                + BERLIN.getDisplayName(dst, TimeZone.SHORT, Locale.US) + "');\r"));
        assertTrue(js.contains("\rvar g_AP=new Array('A','P');\r"));
        assertTrue(js.contains("\rreturn ''+leadZero(jsDate.getDate(),1)+'/'+leadZero((jsDate.getMonth()+1),1)+'/'"
                + "+jsDate.getFullYear()+' at '+leadZero((twelveHour(jsDate.getHours())||12),1)+':'+leadZero(jsDate.getMinutes(),1)"
                + "+' '+g_AP[designator(jsDate.getHours())]+' '+g_TimeZoneOffset[1]+'';}\r</script>\r"));
        // twelveHour gives 0 for both midnight and noon, and the generated code turns that 0 into
        // 12 with "||12".
        assertTrue(js.contains("function twelveHour(v) {\rif (v>=12) return(v-12);return v;\r}"));
    }

    /** Issue 14: the generated formatter, run in a JavaScript engine, prints these letters as SimpleDateFormat does. */
    @Test
    public void jsDateFormatterMatchesSimpleDateFormat() {
        // Day of year, the 1 to 24 hour "k" and the two year widths are the letters checked
        // against SimpleDateFormat.
        String pattern = "y|yy|D|k|kk|F";
        String js = new CalendarUtils.JavascriptCalendar().getJsDateFormatter(Locale.US, BERLIN, pattern);
        // Only the script between the opening tag and the closing "</script>" is evaluated.
        js = js.substring(js.indexOf('>') + 1, js.lastIndexOf("</script>"));
        // The context is tied to this thread and must be left in the finally block, even when an
        // assertion fails.
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            org.mozilla.javascript.Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, js, "formatter", 1, null);
            // Months are zero-based in both GregorianCalendar and JavaScript Date; hour 0 must
            // print k as 24, and 31 December 2024 is day 366 of a leap year.
            int[][] dates = {{2026, 0, 7, 13, 45}, {2005, 0, 1, 0, 5}, {2026, 6, 7, 0, 0}, {2024, 11, 31, 23, 59}};
            for (int[] d : dates) {
                Date date = new GregorianCalendar(d[0], d[1], d[2], d[3], d[4]).getTime();
                Object printed = cx.evaluateString(scope, "formatJsDate(new Date(" + d[0] + "," + d[1] + "," + d[2] + ","
                        + d[3] + "," + d[4] + "))", "call", 1, null);
                assertEquals(new java.text.SimpleDateFormat(pattern).format(date), org.mozilla.javascript.Context.toString(printed));
            }
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /** Twelve months from the given one with the calendar's run days marked, the year arrows and the hidden fields. */
    @Test
    public void calendarHtml() throws Exception {
        // Loads the repository data so that bob's query finds calendar 70.
        Repository.load("utils/data.json");
        IInfoStore store = (IInfoStore) CrystalEnterprise.getSessionMgr().logon("bob", "b").getService("InfoStore");
        ICalendar cal = (ICalendar) store.query("SELECT * FROM CI_INFOOBJECTS WHERE SI_ID = 70").get(0);
        ResourceBundle r = ResourceBundle.getBundle("com.torvevia.clientaction.shared.PlatformResources", Locale.US);
        // Month "5" is June, so the twelve months run from June 2025 to May 2026; the arrows step
        // the year by one and keep the month.
        String html = CalendarUtils.getCalendarHTML(Locale.US, cal, true, "2025", "5");
        assertTrue(html.contains("<input type='hidden' name='calYear' value=''>"));
        assertTrue(html.contains("changeCalendarYear(2024, 5)'>&lt;&lt;</a>") && html.contains("changeCalendarYear(2026, 5)'>&gt;&gt;</a>"));
        assertTrue(html.contains("<b>2025 - 2026</b>"));
        int june = html.indexOf("<b>" + r.getString("schedule.calendar.jun") + "&nbsp;&nbsp;2025</b>");
        int july = html.indexOf("<b>" + r.getString("schedule.calendar.jul") + "&nbsp;&nbsp;2025</b>");
        int may = html.indexOf("<b>" + r.getString("schedule.calendar.may") + "&nbsp;&nbsp;2026</b>");
        assertTrue(0 < june && june < july && july < may);
        // 1 June 2025 is a Sunday: no blanks before it; its Mondays and the 15th are run days.
        assertTrue(html.substring(june).contains("</td></tr><tr><td class='list' align=middle>1</td>"
                + "<td class='list' align=middle bgcolor=#7fff00>2</td><td class='list' align=middle>3</td>"));
        String juneDays = html.substring(june, july);
        // Six run days in June 2025: the Mondays 2, 9, 16, 23 and 30, plus the 15th.
        assertEquals(6, juneDays.split("bgcolor=#7fff00>").length - 1);
        assertTrue(juneDays.contains("#7fff00>15</td>") && juneDays.contains("#7fff00>30</td>"));
        // All twelve months together hold 17 marked days.
        assertEquals(17, html.split("bgcolor=#7fff00>").length - 1);
        assertTrue(html.contains(r.getString("schedule.runtime.calendar.rundays") + "</td></tr>"));

        // With the flag false there is no year navigation, and a month header starts with the
        // current year rather than the given 2025.
        String ja = CalendarUtils.getCalendarHTML(Locale.JAPAN, cal, false, "2025", "5");
        assertFalse(ja.contains("calYear") || ja.contains("changeCalendarYear") || ja.contains("2025 - 2026"));
        assertTrue(ja.contains("<b>" + new GregorianCalendar().get(Calendar.YEAR) + "&nbsp;&nbsp;"));
        // Without a calendar the HTML is an empty string.
        assertEquals("", CalendarUtils.getCalendarHTML(Locale.US, null, true, "2025", "5"));
    }
}
