package com.torvevia.webutil.shared;

import com.torvevia.webutil.Encoder;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.plugin.desktop.calendar.ICalendar;
import com.ibm.icu.util.TimeZone;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * Utility class to wrap various common scheduling functions.
 */

public class CalendarUtils implements Serializable
{
    // constructor
    private CalendarUtils()
    {
    }

    /**
     * Returns the current local representation of the AMPM string for the given
     * locale.
     * 
     * @param locale
     *            the locale to query
     * @return the current local representation of the AMPM string
     */
    static public String[] getAmPmStrings(Locale locale)
    {
        // Returns the locale's AM/PM designators, index 0 for AM and 1 for PM. The locale falls
        // back first to its language alone and then to plain English.
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        // DateFormat.getTimeInstance does not always return a
        // SimpleDateFormat instance. If it's not of that type, it means that
        // the locale wasn't found. In this case, try to get another instance of
        // the locale by using only the language part of that locale.
        if (!(df instanceof SimpleDateFormat))
        {
            locale = new Locale(locale.getLanguage(), "");
            df = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            if (!(df instanceof SimpleDateFormat))
            {
                // If we still can't find a suitable locale, fallback to english
                // so that we obviously don't get a ClassCastException

                locale = new Locale("en", "");
                // HINT: use en_US instead of just en if more specific locale
                // settings are
                // needed.
                df = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            }
        }
        // The English instance is not checked again; the cast assumes it is a SimpleDateFormat.
        SimpleDateFormat sdf = (SimpleDateFormat) df;
        return sdf.getDateFormatSymbols().getAmPmStrings();
    }

    /**
     * Returns the date time format for the visitor's locale with dates that use
     * a four digit year.
     * 
     * @param locale
     *            The locale to retrieve this information.
     */
    static public String getDateTimeFormat(Locale locale)
    {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, locale);

        // DateFormat.getDateTimeInstance does not always return a
        // SimpleDateFormat instance. If it's not of that type, it means that
        // the locale wasn't found. In this case, try to get another instance of
        // the locale by using only the language part of that locale.
        if (!(df instanceof SimpleDateFormat))
        {
            locale = new Locale(locale.getLanguage(), "");
            df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.SHORT, locale);
            if (!(df instanceof SimpleDateFormat))
            {
                // If we still can't find a suitable locale, fallback to english
                // so that we obviously don't get a ClassCastException
                locale = new Locale("en", "");
                // HINT: use en_US instead of just en if more specific locale
                // settings are
                // needed.
                df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                        DateFormat.SHORT, locale);
            }
        }
        SimpleDateFormat sdf = (SimpleDateFormat) df;
        // Only the pattern text is returned, with its year widened to four digits.
        return toY4FormatString(sdf.toPattern());
    }

    /**
     * Return a SimpleDateFormat object for the passed in locale. The
     * SimpleDateFormat object will have a four digit year.
     * 
     * @param locale
     *            the locale we are currently using
     * @return the date format instance for the given locale
     */
    static public SimpleDateFormat getDateFormat(Locale locale)
    {
        DateFormat df = DateFormat
                .getDateInstance(DateFormat.SHORT, locale);

        // DateFormat.getDateInstance does not always return a
        // SimpleDateFormat instance. If it's not of that type, it means that
        // the locale wasn't found. In this case, try to get another instance of
        // the locale by using only the language part of that locale.
        if (!(df instanceof SimpleDateFormat))
        {
            locale = new Locale(locale.getLanguage(), "");
            df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
            if (!(df instanceof SimpleDateFormat))
            {
                // If we still can't find a suitable locale, fallback to english
                // so that we obviously don't get a ClassCastException

                locale = new Locale("en", "");
                // HINT: use en_US instead of just en if more specific locale
                // settings are
                // needed.
                df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
            }
        }
        // applyPattern below changes this instance in place, so the caller receives a
        // four-digit-year formatter.
        SimpleDateFormat sdf = (SimpleDateFormat) df;

        // make the pattern use a four digit year
        sdf.applyPattern(toY4FormatString(sdf.toPattern()));
        return sdf;
    }

    /**
     * Returns a SimpleDateFormat object for the passed in locale. The
     * SimpleDateFormat object returned corresponds to the SHORT time format.
     */
    static public SimpleDateFormat getTimeFormat(Locale locale)
    {
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, locale);

        // DateFormat.getTimeInstance does not always return a
        // SimpleDateFormat instance. If it's not of that type, it means that
        // the locale wasn't found. In this case, try to get another instance of
        // the locale by using only the language part of that locale.
        if (!(df instanceof SimpleDateFormat))
        {
            locale = new Locale(locale.getLanguage(), "");
            df = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            if (!(df instanceof SimpleDateFormat))
            {
                // If we still can't find a suitable locale, fallback to english
                // so that we obviously don't get a ClassCastException
                locale = new Locale("en", "");
                // HINT: use en_US instead of just en if more specific locale
                // settings are
                // needed.
                df = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            }
        }
        // The time pattern is returned as the locale gives it, since it has no year to widen.
        return (SimpleDateFormat) df;
    }

    /**
     * Turns a locale pattern into one with a four-digit year. The ". " collapse runs before the
     * year checks, so "dd. MM. yy" becomes "dd.MM.yy" and then "dd.MM.yyyy".
     */
    protected static String toY4FormatString(String y2FormatString)
    {
        // In some languages, the date format pattern includes ". ".
        // This line of code replaces a ". " with ".".
        y2FormatString = y2FormatString.replaceAll("\\. ", ".");

        // A pattern that already has "yyyy" is returned with only the dot-space collapse applied.
        if (y2FormatString.indexOf("yyyy")!= -1)
        {
                // Already has a four digit year
                return y2FormatString;
        }
        
        int ndx = y2FormatString.indexOf("yy");
        if (ndx != -1)
        {
            // Two more y's go in front of the first "yy", so "M/d/yy h:mm a" becomes "M/d/yyyy
            // h:mm a".
            return y2FormatString.substring(0, ndx) + "yy"
                + y2FormatString.substring(ndx);
        } 

        // Past this point the pattern must contain a single y. Three more are inserted before it,
        // so "d.M.y" becomes "d.M.yyyy".
        ndx = y2FormatString.indexOf('y');
        return y2FormatString.substring(0, ndx) + "yyy"
            + y2FormatString.substring(ndx);
    }

    /**
     * Form bean for a date picker. It holds a dot-separated date, an hour, a minute and an AM/PM
     * index.
     */
    static public class JavascriptCalendar implements Serializable
    {

        private int hour = 0;

        private int minute = 0;

        /**
         * -1 selects the 24-hour clock in getRepresentedDate; otherwise the value is passed to
         * Calendar.AM_PM (0 for AM, 1 for PM).
         */
        private int AMPM = -1;

        /**
         * Parsed as year.month.day with a 1-based month, e.g. "2004.3.5".
         */
        private String date = null;

        private String dummyDate = null;

        public JavascriptCalendar()
        {
        }

        public void setHour(int hour)
        {
            this.hour = hour;
        }

        public int getHour()
        {
            return hour;
        }

        public void setMinute(int minute)
        {
            this.minute = minute;
        }

        public int getMinute()
        {
            return minute;
        }

        public void setAmpm(int ampm)
        {
            AMPM = ampm;
        }

        public int getAmpm()
        {
            return AMPM;
        }

        public void setDate(String date)
        {
            this.date = date;
        }

        public String getDate()
        {
            return date;
        }

        public void setDummyDate(String dummyDate)
        {
            this.dummyDate = dummyDate;
        }

        public String getDummyDate()
        {
            return dummyDate;
        }
        
        public Date getRepresentedDate(HttpServletRequest request,java.util.TimeZone tz)
        {
            // GMT formatter
            java.util.TimeZone utc = java.util.TimeZone.getTimeZone("GMT");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
            sdf.setTimeZone(utc);
            
            // convert represented date to requested TimeZone
            GregorianCalendar cal = new GregorianCalendar(tz);
            // The date parts are year, 1-based month and day. The month is shifted to Calendar's
            // 0-based value when set.
            String dateStr = getDate();
            // StringTokenizer yields no empty tokens, so "2004..5" gives two parts; fewer than
            // three parts makes dt[2] throw.
            StringTokenizer tokenizer = new StringTokenizer(dateStr, ".");
            String[] dt = new String[tokenizer.countTokens()];
            int index = 0;
            while (tokenizer.hasMoreTokens())
            {
                dt[index] = tokenizer.nextToken();
                index++;
            }
            // skip adjustment Use the time as it is as requested.
            cal.set(Integer.parseInt(dt[0]),
                Integer.parseInt(dt[1]) - 1,
                Integer.parseInt(dt[2]));
            if (getAmpm() != -1)// 12 hour clock
            {
                // Calendar.HOUR runs 0 to 11, so 12 maps to 0: 12 with PM is noon and 12 with AM
                // is midnight.
                int hourInt = (getHour() == 12) ? 0 : getHour();
                cal.set(GregorianCalendar.AM_PM, getAmpm());
                cal.set(GregorianCalendar.HOUR, hourInt);
            }
            else
            {
                int hourInt = getHour();
                // In 24-hour mode the hour goes straight into HOUR_OF_DAY, 0 to 23.
                cal.set(GregorianCalendar.HOUR_OF_DAY, hourInt);
            }
            cal.set(GregorianCalendar.MINUTE,  getMinute());
            
            // GregorianCalendar is lenient by default, so out-of-range fields roll over; minute 75
            // becomes 15 past the next hour.
            return cal.getTime();
        }
        
        public String getQueryDate(HttpServletRequest request,java.util.TimeZone tz)
        {
            // The wall-clock time is read in tz and printed in GMT. In a zone at GMT+2, "2004.6.1"
            // at 14:30 gives "2004-06-01-12-30".
            Date d = getRepresentedDate(request, tz);
            // format in GMT
            java.util.TimeZone utc = java.util.TimeZone.getTimeZone("GMT");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
            sdf.setTimeZone(utc);

            return sdf.format(d);
        }
        

        private String quote(String s)
        {
            // Wraps the encoded text in single quotes so it forms a JavaScript string literal.
            return "'" + Encoder.encodeJS(s) + "'";
        }
        
        /**
         * Builds "var name=new Array('a','b');" and skips null and empty entries. This drops the
         * empty slots in DateFormatSymbols arrays, such as the unused index 0 of getWeekdays.
         */
        private String ConvertStringsToJSArray(String varName, String values[],
                String[] backups)
        {
            String array = null;
            // values must not be null. backups are used only when values has length zero, not when
            // its entries are all empty.
            if (values.length > 0)
            {
                for (int i = 0; i < values.length; i++)
                {
                    if ((null != values[i]) && (values[i].length() > 0))
                    {
                        array = (array == null) ? quote(values[i]) : array
                                + "," + quote(values[i]);
                    }
                }
                return MessageFormat
                        .format(
                                "var {0}=new Array({1});",
                                new String[] { varName, array });
            }
            else if (backups != null && backups.length > 0)
            {
                for (int i = 0; i < backups.length; i++)
                {
                    if ((null != backups[i]) && (backups[i].length() > 0))
                    {
                        array = (array == null) ? quote(backups[i]) : array
                                + "," + quote(backups[i]);
                    }
                }
                return MessageFormat
                        .format(
                                "var {0}=new Array({1});",
                                new String[] { varName, array });
            }
            // With no values and no backups, the variable is declared as null.
            return MessageFormat.format("var {0}=null;",
                    new String[] { varName });
        }

        /**
         * The value is inserted verbatim after "return ", so the caller must pass a complete
         * JavaScript expression.
         */
        protected String ConvertStringToJSReturn(String value)
        {
            return MessageFormat.format("return {0};",
                    new String[] { value });
        }

        /**
         * Changes the given array in place and also returns it. Entries shorter than length are
         * kept whole, so {"Sun","Mo"} with 2 and true gives {"SU","MO"}.
         */
        protected String[] ArraySubstring(String input[], int length,
                boolean ucase)
        {
            for (int i = 0; i < input.length; i++)
            {
                if (input[i].length() >= length)
                {
                    if (ucase)
                    {
                        input[i] = input[i].substring(0, length).toUpperCase();
                    }
                    else
                    {
                        input[i] = input[i].substring(0, length);
                    }
                }
            }
            return input;
        }

        /**
         * Returns JavaScript functions to format/parse dates in a manner
         * consistent with InfoView
         * 
         * @param locale
         *            Current users' locale
         * @param timeZone
         *            Current users' timeZone
         * @param pattern
         *            Date pattern used to create functions
         * 
         * @return JavaScript functions for the passed in locale and pattern
         */
        public String getJsDateFormatter(Locale locale, java.util.TimeZone timeZone,
                String pattern)
        {
            // Month names and AM/PM strings come from the locale's DateFormatSymbols. Weekday
            // names come from the resource bundle.
            DateFormatSymbols dtsymb = new DateFormatSymbols(locale);

            // Falls back to the full month names only if the locale has no short month names at
            // all.
            String abvMonthNames = ConvertStringsToJSArray(
                    "g_AbvMonthNames", dtsymb.getShortMonths(), dtsymb
                            .getMonths());
            String monthNames = ConvertStringsToJSArray("g_MonthNames",
                    dtsymb.getMonths(), null);

            ResourceBundle localResources = ResourceBundle.getBundle(
                    "com.torvevia.clientaction.shared.PlatformResources",
                    locale);
            String shortWeekDays[] = new String[] {
                    localResources.getString("schedule.calendar.su"),
                    localResources.getString("schedule.calendar.mo"),
                    localResources.getString("schedule.calendar.tu"),
                    localResources.getString("schedule.calendar.we"),
                    localResources.getString("schedule.calendar.th"),
                    localResources.getString("schedule.calendar.fr"),
                    localResources.getString("schedule.calendar.sa") };

            String weekDays[] = new String[] {
                    localResources.getString("schedule.runtime.sunday"),
                    localResources.getString("schedule.runtime.monday"),
                    localResources.getString("schedule.runtime.tuesday"),
                    localResources.getString("schedule.runtime.wednesday"),
                    localResources.getString("schedule.runtime.thursday"),
                    localResources.getString("schedule.runtime.friday"),
                    localResources.getString("schedule.runtime.saturday") };

            String abvDayNames = ConvertStringsToJSArray("g_AbvDayNames",
                    shortWeekDays, dtsymb.getWeekdays());
            String dayNames = ConvertStringsToJSArray("g_DayNames",
                    weekDays, null);

            // This must stay after abvDayNames is built, because ArraySubstring truncates
            // shortWeekDays in place.
            String calDayNames = ConvertStringsToJSArray("g_CalDayNames",
                    ArraySubstring(shortWeekDays, 2, true), dtsymb
                            .getWeekdays());

            String AMPMstr = ConvertStringsToJSArray("g_AMPM", dtsymb
                    .getAmPmStrings(), null);
            // Cuts each designator to its first character, so "AM" and "PM" become "A" and "P".
            String AP = ConvertStringsToJSArray("g_AP", ArraySubstring(
                    dtsymb.getAmPmStrings(), 1, false), null);

            // Daylight time is judged at the current instant, not at the date later formatted in
            // the browser.
            String timeZoneOffsetLong = timeZone.getDisplayName(timeZone
                    .inDaylightTime(new Date()), java.util.TimeZone.LONG, locale);
            String timeZoneOffsetShort = timeZone.getDisplayName(timeZone
                    .inDaylightTime(new Date()), java.util.TimeZone.SHORT, locale);
            String timeZoneOffset = ConvertStringsToJSArray(
                    "g_TimeZoneOffset", new String[] {
                            timeZoneOffsetLong, timeZoneOffsetShort },
                    null);

            // patterns for substitution
            String[][] convertors = { { "MMMMMM", "g_MonthNames[jsDate.getMonth()]" },
                    { "MMMMM", "g_MonthNames[jsDate.getMonth()]" },
                    { "MMMM", "g_MonthNames[jsDate.getMonth()]" },
                    { "MMM", "g_AbvMonthNames[jsDate.getMonth()]" },
                    { "MM", "leadZero((jsDate.getMonth()+1),1)" },
                    { "M", "(jsDate.getMonth()+1)" },
                    { "dddd", "leadZero(jsDate.getDate(),3)" },
                    { "ddd", "leadZero(jsDate.getDate(),2)" },
                    { "dd", "leadZero(jsDate.getDate(),1)" },
                    { "d", "jsDate.getDate()" },
                    { "EEEEEE", "g_DayNames[jsDate.getDay()]" },
                    { "EEEEE", "g_DayNames[jsDate.getDay()]" },
                    { "EEEE", "g_DayNames[jsDate.getDay()]" },
                    { "EEE", "g_AbvDayNames[jsDate.getDay()]" },
                    { "EE", "g_AbvDayNames[jsDate.getDay()]" },
                    { "E", "g_AbvDayNames[jsDate.getDay()]" },
                    { "yyyy", "jsDate.getFullYear()" },
                    { "yyy", "jsDate.getFullYear()" },
                    { "yy",
                            "leadZero(jsDate.getFullYear()%100,1)" },
                    { "y", "jsDate.getFullYear()" },
                    { "GG", quote(dtsymb.getEras()[0]) },
                    { "G", quote(dtsymb.getEras()[0]) },
                    { "hh", "leadZero((twelveHour(jsDate.getHours())||12),1)" },
                    { "h", "(twelveHour(jsDate.getHours())||12)" },
                    { "KK", "leadZero(twelveHour(jsDate.getHours()),1)" },
                    { "K", "twelveHour(jsDate.getHours())" },
                    { "HH", "leadZero(jsDate.getHours(),1)" },
                    { "H", "jsDate.getHours()" },
                    { "kk", "leadZero((jsDate.getHours()||24),1)" },
                    { "k", "(jsDate.getHours()||24)" },
                    { "mm", "leadZero(jsDate.getMinutes(),1)" },
                    { "m", "jsDate.getMinutes()" },
                    { "ss", "leadZero(jsDate.getSeconds(),1)" },
                    { "s", "jsDate.getSeconds()" },
                    {
                            "SSSSSSS",
                            "jsDate.getMilliseconds()+'0000'" },
                    {
                            "SSSSSS",
                            "jsDate.getMilliseconds()+'000'" },
                    { "SSSSS", "jsDate.getMilliseconds()+'00'" },
                    { "SSSS", "jsDate.getMilliseconds()+'0'" },
                    { "SSS", "jsDate.getMilliseconds()" },
                    {
                            "SS",
                            "parseInt(jsDate.getMilliseconds()/10)" },
                    {
                            "S",
                            "parseInt(jsDate.getMilliseconds()/100)" },
                    {
                            "aaaaaa",
                            "g_AMPM[designator(jsDate.getHours())]" },
                    {
                            "aaaaa",
                            "g_AMPM[designator(jsDate.getHours())]" },
                    {
                            "aaaa",
                            "g_AMPM[designator(jsDate.getHours())]" },
                    {
                            "aaa",
                            "g_AP[designator(jsDate.getHours())]" },
                    {
                            "aa",
                            "g_AP[designator(jsDate.getHours())]" },
                    {
                            "a", "g_AP[designator(jsDate.getHours())]" },
                    {
                            "wwww",
                            "leadZero(weekOfYear(jsDate),3)" },
                    {
                            "www",
                            "leadZero(weekOfYear(jsDate),2)" },
                    {
                            "ww",
                            "leadZero(weekOfYear(jsDate),1)" },
                    { "w", "weekOfYear(jsDate)" },
                    { "DDDD", "leadZero(dayOfYear(jsDate),3)" },
                    { "DDD", "leadZero(dayOfYear(jsDate),2)" },
                    { "DD", "leadZero(dayOfYear(jsDate),1)" },
                    { "D", "dayOfYear(jsDate)" },
                    {
                            "FFFF",
                            "leadZero((parseInt((jsDate.getDate()-1)/7)+1),3)" },
                    {
                            "FFF",
                            "leadZero((parseInt((jsDate.getDate()-1)/7)+1),2)" },
                    {
                            "FF",
                            "leadZero((parseInt((jsDate.getDate()-1)/7)+1),1)" },
                    { "F", "(parseInt((jsDate.getDate()-1)/7)+1)" },
                    { "zzzz", "g_TimeZoneOffset[0]" },
                    { "zzz", "g_TimeZoneOffset[1]" },
                    {
                            "zz",
                            "'GMT'+offset(jsDate.getTimezoneOffset())+parseInt(Math.abs(jsDate.getTimezoneOffset()/60))+':'+leadZero(parseInt(Math.abs(jsDate.getTimezoneOffset()%60)),1)" },
                    {
                            "z",
                            "'GMT'+offset(jsDate.getTimezoneOffset())+parseInt(Math.abs(jsDate.getTimezoneOffset()/60))+':'+leadZero(parseInt(Math.abs(jsDate.getTimezoneOffset()%60)),1)" },
                    {
                            "ZZZZ",
                            "offset(jsDate.getTimezoneOffset())+leadZero(parseInt(Math.abs(jsDate.getTimezoneOffset()/60)),1)+leadZero(parseInt(Math.abs(jsDate.getTimezoneOffset()%60)),1)" },
                    {
                            "ZZZ",
                            "offset(jsDate.getTimezoneOffset())+leadZero(parseInt(Math.abs(jsDate.getTimezoneOffset()/60)),1)+leadZero(parseInt(Math.abs(jsDate.getTimezoneOffset()%60)),1)" },
                    {
                            "ZZ",
                            "offset(jsDate.getTimezoneOffset())+leadZero(parseInt(Math.abs(jsDate.getTimezoneOffset()/60)),1)+leadZero(parseInt(Math.abs(jsDate.getTimezoneOffset()%60)),1)" },
                    {
                            "Z",
                            "offset(jsDate.getTimezoneOffset())+leadZero(parseInt(Math.abs(jsDate.getTimezoneOffset()/60)),1)+leadZero(parseInt(Math.abs(jsDate.getTimezoneOffset()%60)),1)" } };

            // parse pattern for text strings
            // put the text strings in an array and replace them with keys so we
            // don't parse them
            // and then reinsert them after our parsing is done
            String dateFormat = pattern;
            // Quoted literal runs are lifted out before substitution, so letters inside them, such
            // as 'at', are not read as pattern fields.
            ArrayList escapedVars = new ArrayList();
            int start;
            int end;
            // Each quoted run is stored and replaced by a key ~101~, ~102~ and so on. An unmatched
            // quote stops the scan and stays in the pattern.
            while ((start = dateFormat.indexOf('\'')) != -1)
            {
                if (!(start + 1 > dateFormat.length()))
                {
                    if ((end = dateFormat.indexOf("'", start + 1)) == -1)
                    {
                        break;
                    }
                    String val = dateFormat.substring(start + 1, end);
                    escapedVars.add(val);
                    // The 100 offset keeps these keys apart from the converter placeholders ~0~ to
                    // ~N~, because the table has fewer than 100 entries.
                    String key = "~" + (100 + escapedVars.size()) + "~";
                    dateFormat = StringUtils.replace(dateFormat, "'"
                            + val + "'", key);
                }
                if (dateFormat.indexOf("'") == -1)
                    break;
            }

            // do pattern substitution
            for (int i = 0; i < convertors.length; i++)
            {
                // Longer runs of a letter come before shorter ones in convertors, so "MMMM" is
                // consumed before "MM" or "M" can match inside it. Each match first becomes a
                // ~index~ placeholder, so letters in inserted JavaScript, like the d in getDate,
                // are never matched by a later entry.
                dateFormat = StringUtils.replace(dateFormat,
                        convertors[i][0], "~" + i + "~");
            }
            for (int i = convertors.length - 1; i >= 0; i--)
            {
                // Each placeholder becomes '+expr+'. With the outer quotes added below,
                // "dd/MM/yyyy" turns into return
                // ''+leadZero(jsDate.getDate(),1)+'/'+leadZero((jsDate.getMonth()+1),1)+'/'+jsDate.getFullYear()+'';
                dateFormat = StringUtils.replace(dateFormat, "~" + i
                    + "~", "'+" + convertors[i][1] + "+'");
            }

            // replace strings
            for (int i = 1; i <= escapedVars.size(); i++)
            {
                // Literals go back last and without their quotes, so they land inside the
                // JavaScript string between field expressions.
                dateFormat = StringUtils.replace(dateFormat, "~"
                        + (100 + i) + "~", escapedVars.get(i - 1).toString());
            }

            // add quotes
            dateFormat = ConvertStringToJSReturn("'" + dateFormat + "'");

            // build full script for formatting
            String js = "<script language=\"javascript\">\r";
            // The g_ arrays declared here are the globals that the converter expressions index
            // into.
            js = js + abvMonthNames + "\r";
            js = js + monthNames + "\r";
            js = js + abvDayNames + "\r";
            js = js + calDayNames + "\r";
            js = js + dayNames + "\r";
            js = js + timeZoneOffset + "\r";
            js = js + AMPMstr + "\r";
            js = js + AP + "\r";
            js = js + "function weekOfMonth(dt) {\r";
            js = js + "var fday=new Date(dt.getYear(),0,1,0,0,0);\r";
            js = js
                    + "return Math.ceil((dt.getTime()-fday.getTime())/(1000*60*60*24));\r";
            // Counts whole days from January 1 to the day's midnight (rounded, as a daylight-saving
            // day is an hour short or long), plus one.
            js = js + "} function dayOfYear(dt) {\r";
            js = js + "var fday=new Date(dt.getFullYear(),0,1,0,0,0);\r";
            js = js
                    + "return Math.round((new Date(dt.getFullYear(),dt.getMonth(),dt.getDate()).getTime()-fday.getTime())/(1000*60*60*24))+1;\r";
            // The ISO 8601 week of the year, found from the day's (Gregorian) Julian day number.
            js = js + "} function weekOfYear(dt) {\r";
            js = js + "var dm=dt.getMonth()+1;\r";
            js = js + "var dd=dt.getDate();\r";
            js = js + "var a=Math.floor((14-(dm))/12);\r";
            js = js + "var y=dt.getFullYear()+4800-a;\r";
            js = js + "var m=(dm)+(12*a)-3;\r";
            js = js
                    + "var jd=dd+Math.floor(((153*m)+2)/5)+(365*y)+Math.floor(y/4)-Math.floor(y/100)+Math.floor(y/400)-32045;\r";
            js = js + "var d4=(jd+31741-(jd%7))%146097%36524%1461;\r";
            js = js + "var L=Math.floor(d4/1460);\r";
            js = js + "var d1=((d4-L)%365)+L;\r";
            js = js + "return Math.floor(d1/7)+1;\r";
            // getTimezoneOffset is minutes behind UTC, so the sign is negated: at UTC+2 it returns
            // -120 and this prints '+'. A zero offset prints nothing.
            js = js + "} function offset(v) {\r";
            js = js
                    + "if (-v>0) return '+'; else if (-v<0) return '-'; return '';\r";
            // Hours 12 to 23 select index 1 (PM) in g_AMPM and g_AP.
            js = js + "} function designator(v) {\r";
            js = js + "if (v>=12) return 1;return 0;\r";
            // Maps 12 to 23 onto 0 to 11, so 13 gives 1 and 12 gives 0.
            js = js + "} function twelveHour(v) {\r";
            js = js + "if (v>=12) return(v-12);return v;\r";
            // Pads values below 10 with a single zero. Any second argument passed by the
            // converters is ignored.
            js = js + "} function leadZero(v) {\r";
            js = js + "if (parseInt(v,10)<10) return('0' + v);return v;\r";
            js = js + "} function formatJsDate(jsDate) {\r";
            // The raw pattern is written into a JavaScript line comment for reference.
            js = js + "// Format javascript date using '" + pattern + "'\r";
            js = js + dateFormat + "}\r";
            js = js + "</script>\r";

            // The result is a complete script element that defines the globals, the helpers and
            // formatJsDate(jsDate).
            return js;
        }
    }

    //--------------------------------------------
    /**
     * This method takes the specified locale and returns a list consisting of
     * Strings that explictly outline the composition of the time portion of the
     * date time format in JSP for the specified locale.
     */
    static public List dateTimeLocalization(Locale locale)
    {
        // Splits the locale's time pattern into markers and literal separators. "h:mm a" gives
        // ["_12hour1", ":", "_minute2", " ", "_ampm"].
        String s = getTimeFormat(locale).toPattern();
        List l = new LinkedList();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < s.length(); i++)
            switch (s.charAt(i))
            {
            case 'H':
                // A doubled letter is consumed in one step through i++, giving the two-digit
                // marker. Pending separator text is flushed before each marker.
                if (s.length() > i + 1 && s.charAt(i + 1) == 'H')
                {
                    if (sb.length() > 0)
                        l.add(sb.toString());
                    l.add("_24hour2");
                    i++;
                }
                else
                {
                    if (sb.length() > 0)
                        l.add(sb.toString());
                    l.add("_24hour1");
                }
                sb = new StringBuffer();
                break;
            case 'a':
                if (s.length() > i + 1 && s.charAt(i + 1) == 'a')
                {
                    if (sb.length() > 0)
                        l.add(sb.toString());
                    l.add("_ampm");
                    i++;
                }
                else
                {
                    if (sb.length() > 0)
                        l.add(sb.toString());
                    l.add("_ampm");
                }
                sb = new StringBuffer();
                break;
            case 'h':
                if (s.length() > i + 1 && s.charAt(i + 1) == 'h')
                {
                    if (sb.length() > 0)
                        l.add(sb.toString());
                    l.add("_12hour2");
                    i++;
                }
                else
                {
                    if (sb.length() > 0)
                        l.add(sb.toString());
                    l.add("_12hour1");
                }
                sb = new StringBuffer();
                break;
            case 'm':
                if (s.length() > i + 1 && s.charAt(i + 1) == 'm')
                {
                    if (sb.length() > 0)
                        l.add(sb.toString());
                    l.add("_minute2");
                    i++;
                }
                else
                {
                    if (sb.length() > 0)
                        l.add(sb.toString());
                    l.add("_minute1");
                }
                sb = new StringBuffer();
                break;
            // Seconds and milliseconds are dropped without flushing the pending separator.
            // "HH:mm:ss" therefore gives ["_24hour2", ":", "_minute2", ":"].
            case 's':
                break;
            case 'S':
                break;
            default:
                // Other letters and the quote character are dropped; every remaining character is
                // kept as separator text.
                if ("'abcdefghijklmnopqrstuvwxyz".indexOf(Character
                        .toLowerCase(s.charAt(i))) == -1)
                    sb.append(s.charAt(i));
                break;
            }
        if (sb.length() > 0)
            l.add(sb.toString());
        return l;
    }

    static public boolean doesLocaleUse24HourClock(Locale locale)
    {
        String s = getTimeFormat(locale).toPattern();
        // Only the first pattern character decides: "HH:mm" gives true, while "h:mm a" or a
        // pattern starting with a literal gives false.
        if (s.charAt(0) == 'H')
        {//If first char in pattern is upper case H then 24 hour clock
            return true;
        }
        return false;
    }

    static public String getLocaleAdjustedHourString(int hour, Locale locale)
    {
        String hourString = "";
        // In 12-hour form 0 gives "12", 1 to 9 give "01" to "09", 10 to 12 stay as they are, and
        // 13 to 23 drop 12, so 13 gives "01" and 22 gives "10".
        if (!doesLocaleUse24HourClock(locale))
        {// Locale NOT using 24 hour clock
            if (hour == 0)
            {
                hourString = "12";
            }
            else if (hour < 10)
            {
                hourString = "0" + hour;
            }
            else if (hour > 12)
            {
                int newHour = hour - 12;
                if (newHour < 10)
                {
                    hourString = "0" + newHour;
                }
                else
                {
                    hourString = String.valueOf(newHour);
                }
            }
            else
            {
                hourString = String.valueOf(hour);
            }
        }
        else
        { // Using 24 hour clock
            // In 24-hour form the hour is only padded to two digits, so 7 gives "07".
            if (hour < 10)
            {
                hourString = "0" + hour;
            }
            else
            {
                hourString = String.valueOf(hour);
            }

        }

        return hourString;
    }

    /**
     * Returns the time of day in milliseconds from the hour string and the
     * minute string.
     * 
     * @param hourString
     *            hour of the day, has to be less than 24.
     * @param minutesString
     *            minute of the day, has to be less than 60.
     * 
     * @return the time of day in milliseconds
     */
    static public int getTimeInMilliseconds(String hourString, String minutesString)
    {
        int hour = Integer.parseInt(hourString);
        int minutes = Integer.parseInt(minutesString);
        // "9" and "30" give (540 + 30) * 60000 = 34,200,000. Inputs are not range-checked; a full
        // day, 86,400,000, still fits in an int.
        return (((hour * 60) + minutes) * 60 * 1000);
    }

    /**
     * Returns the time of day in milliseconds from the hour, minute, and AM/PM
     * parameters.
     * 
     * @param hour in base 12
     * @param period 0 for AM, 1 for PM. 
     * @param numMinutes number of minutes in the hour.
     * 
     * @return the time of day in milliseconds
     * 
     * @throws NumberFormatException
     *             If one of the argument can not be parsed as an integer
     */
    static public int getClockTimeOffset(String hour, String period, String numMinutes)
            throws NumberFormatException
    {
        //we multiply by 12 if the period is 1 (PM)
    	int hoursInAmPM = Integer.parseInt(period) * 12;
        // A 12 is read as 0 before the period is added, so "12","0","0" is midnight (0) and
        // "12","1","15" is 735 minutes, 44,100,000 ms.
        int hourInt = Integer.parseInt(hour);
        //if we get the 12 hour, the hour should actually be 0
        if (12 == hourInt)
            hourInt = 0;
        int minutesInHours = (hourInt + hoursInAmPM) * 60;
        return ((minutesInHours + Integer.parseInt(numMinutes)) * 60 * 1000);
    }

	/**
	 * Convert a java.util.TimeZone to an ICU TimeZone
	 */
	static public TimeZone convertTimeZone(java.util.TimeZone tz) {
		// Only the zone ID carries over, so the ICU zone is looked up by that name.
		return TimeZone.getTimeZone(tz.getID());
	}

	/**
	 * Convert dateString (in short format for a specific locale) and the hour,
	 * minute and A/M P/M of a time of day into a Date
	 * 
	 * @param dateIn
	 *            String representation of a date
	 * @param hourIn
	 *            String representation of the hour of a time of day
	 * @param minuteIn
	 *            String representation of the minute of a time of day
	 * @param amPmIn
	 *            String representation of the time of day (AM or PM). The
	 *            String depends on the current locale and gets ignored if
	 *            in24HourMode is true
	 * @param in24HourMode
	 *            time is in 24 hour format
	 * 
	 * @return The combination of the three parameters as a Date
	 *  It is assumed that the date is in DD/MM/YYYY format
	 */
	static public Date constructDateTime(String dateIn, String hourIn,
			String minuteIn, String amPmIn, boolean in24HourMode, java.util.TimeZone tz) {
		// Assumes a day/month/year date with a four-digit year.
		return constructDateTime(dateIn, hourIn, minuteIn, amPmIn,
				"dd/MM/yyyy", in24HourMode, tz);
	}

	/**
	 * Convert dateString (in short format for a specific locale) and the hour,
	 * minute and A/M P/M of a time of day into a Date
	 * 
	 * @param dateIn
	 *            String representation of a date
	 * @param hourIn
	 *            String representation of the hour of a time of day
	 * @param minuteIn
	 *            String representation of the minute of a time of day
	 * @param amPmIn
	 *            String representation of the time of day (AM or PM). The
	 *            String depends on the current locale and gets ignored if
	 *            in24HourMode is true
	 * @param datePattern
	 *            The pattern of the date passed in. This should be in the same
	 *            format as will be understood by the simple date format.
	 * @param in24HourMode
	 *            time is in 24 hour format
	 * 
	 * @return The combination of the three parameters as a Date
	 */
	static public Date constructDateTime(String dateIn, String hourIn,
			String minuteIn, String amPmIn, String datePattern,
			boolean in24HourMode, java.util.TimeZone tz) {
		// AM and PM are matched against the English strings "AM" and "PM".
		return constructDateTime(dateIn, hourIn, minuteIn, amPmIn,
				datePattern, new String[] { "AM", "PM" }, in24HourMode, tz);
	}

	/**
	 * Convert dateString (in short format for a specific locale) and the hour,
	 * minute and A/M P/M of a time of day into a Date
	 * 
	 * @param dateIn
	 *            String representation of a date
	 * @param hourIn
	 *            String representation of the hour of a time of day
	 * @param minuteIn
	 *            String representation of the minute of a time of day
	 * @param amPmIn
	 *            String representation of the time of day (AM or PM). The
	 *            String depends on the current locale and gets ignored if
	 *            in24HourMode is true
	 * @param datePattern
	 *            The pattern of the date passed in. This should be in the same
	 *            format as will be understood by the simple date format.
	 * @param amPmStrings
	 *            String array containing the strings that should be used to
	 *            represent A.M., and P.M., respectively.
	 * @param in24HourMode
	 *            time is in 24 hour format
	 * 
	 * @return The combination of the three parameters as a Date
	 */
	static public Date constructDateTime(String dateIn, String hourIn,
			String minuteIn, String amPmIn, String datePattern,
			String[] amPmStrings, boolean in24HourMode, java.util.TimeZone tz) {
		// Rebuilds the input as "<date> HH:mm" text and parses it in tz with datePattern + "
		// HH:mm".
		Date tmpDate = null;
		String formatString = datePattern + " HH:mm";
		StringBuffer dateString = new StringBuffer(dateIn + " ");
		String hour = "";
		// In 24-hour mode amPmIn is ignored and only a one-digit hour is padded.
		if (in24HourMode) {
			if (hourIn.length() == 1)
				hour = "0" + hourIn;
			else
				hour = hourIn;
		} else {
			// A non-numeric hour throws NumberFormatException here; only the later parse failure
			// is caught.
			int hourInt = Integer.parseInt(hourIn);
			// The match ignores case. Any value other than amPmStrings[0] is treated as PM.
			if (amPmIn.equalsIgnoreCase(amPmStrings[0])) { // AM
				if (hourInt == 12)
					hourInt = 0;
				hour = String.valueOf(hourInt);
				if (hour.length() == 1)
					hour = "0" + hour;
			} else { // PM
				// 9 PM becomes 21, while 12 PM stays 12. The date string then reads like
				// "05/03/2004 21:5", and SimpleDateFormat accepts the one-digit minute.
				if (hourInt < 12)
					hourInt = hourInt + 12;
				hour = String.valueOf(hourInt);
				if (hour.length() == 1)
					hour = "0" + hour;
			}
		}
		dateString.append(hour + ":");
		dateString.append(minuteIn);

		SimpleDateFormat sdf = new SimpleDateFormat(formatString);
		sdf.setTimeZone(tz);
		try {
			tmpDate = sdf.parse(dateString.toString());
		} catch (ParseException e) {
			// A parse failure returns the current date and time rather than throwing, so callers
			// cannot tell bad input from now.
			tmpDate = new Date(); // If there is an error just return the current
									// date/time
		}

		return tmpDate;
	}

	/**
	 * Builds the HTML for a twelve month calendar view, marking the run days
	 * of the given calendar object.
	 * 
	 * @param locale
	 *            the user's locale
	 * @param calObj
	 *            the underlying calendar object
	 * @param bLinkPrevNextYear Parmeter to indicate whether calendar enables
	 *            linking of next and previous years
	 * @param calYear
	 *            year to display
	 * @param calMonth
	 *            the numeric representation of the month you are viewing
	 * @return the HTML string for the calendar
	 */
	static public String getCalendarHTML(Locale locale,
			ICalendar calObj, boolean bLinkPrevNextYear, String calYear,
			String calMonth) throws SDKException {
		// A missing calendar object yields an empty string and no markup.
		if (calObj == null)
			return "";
		String display = "<table><tr><td class='schedule'>";

		ResourceBundle bundle = ResourceBundle.getBundle(
				"com.torvevia.clientaction.shared.PlatformResources",
				locale);

		// Get month names
		List monthNames = new ArrayList(12);
		monthNames.add(bundle.getString("schedule.calendar.jan"));
		monthNames.add(bundle.getString("schedule.calendar.feb"));
		monthNames.add(bundle.getString("schedule.calendar.mar"));
		monthNames.add(bundle.getString("schedule.calendar.apr"));
		monthNames.add(bundle.getString("schedule.calendar.may"));
		monthNames.add(bundle.getString("schedule.calendar.jun"));
		monthNames.add(bundle.getString("schedule.calendar.jul"));
		monthNames.add(bundle.getString("schedule.calendar.aug"));
		monthNames.add(bundle.getString("schedule.calendar.sep"));
		monthNames.add(bundle.getString("schedule.calendar.oct"));
		monthNames.add(bundle.getString("schedule.calendar.nov"));
		monthNames.add(bundle.getString("schedule.calendar.dec"));

		// Get the display year and month
		int inYear = -1;
		int inMonth = -1;

		// Year and month from the request are read only when year navigation is on. Month is
		// 0-based like Calendar.MONTH, and non-numeric text throws NumberFormatException.
		if (bLinkPrevNextYear) {
			if (calYear != null && !calYear.equals("")) {
				inYear = Integer.parseInt(calYear);
			}
			if (calMonth != null && !calMonth.equals("")) {
				inMonth = Integer.parseInt(calMonth);
			}
		}

		// If year or month values are undetermined, get current
		if (inYear == -1 || inMonth == -1) {
			// Missing values fall back to the current year and month in the default time zone.
			GregorianCalendar cal = new GregorianCalendar();
			if (inYear == -1)
				inYear = cal.get(Calendar.YEAR);
			if (inMonth == -1)
				inMonth = cal.get(Calendar.MONTH);
		}

		// Get the header to display
		String calHeader = String.valueOf(inYear);

		// If the start month is not January then display academic year
		// ie 2003-2004
		if (inMonth != 0)
			calHeader = calHeader + " - " + (inYear + 1);
		// Check to see whether the months are before the year.
		boolean bMonthBeforeYear = isMonthBeforeYear(locale);
		// Create a hidden field that can be populated with the calendars year
		// and month
		// so the generated JSP can collect the data via a javascript method
		if (bLinkPrevNextYear) {
			display += "<input type='hidden' name='calYear' value=''>";
			display += "<input type='hidden' name='calMonth' value=''>";
		}
		// Create the main body table
		display += "<table border=1 cellspacing=0><tr><td class='list' colspan=3>";
		// calendar layout table
		display += "<table class='table' width='100%'><tr class='headingRow1'>";

		// If we are allowing the year to change we need to display arrows
		if (bLinkPrevNextYear) {
			// Display the backwards arrow
			display += "<td class='list' align='left'>";
			// The arrows move a whole year and keep the start month.
			display += "<a class='list' href='javascript:changeCalendarYear("
					+ (inYear - 1) + ", " + inMonth + ")'>&lt;&lt;</a>";
			display += "</td>";
		}
		// header cell
		display += "<td class='list' align=middle>";
		display += "<b>" + Encoder.encodeHTML(calHeader) + "</b>";
		display += "</td>";

		// If we are allowing the year to change we need to display arrows
		if (bLinkPrevNextYear) {
			// Display the forward arrow
			display += "<td class='list' align='right'>";
			display += "<a class='list' href='javascript:changeCalendarYear("
					+ (inYear + 1) + ", " + inMonth + ")'>&gt;&gt;</a>";
			// Close the td
			display += "</td>";
		}

		// Close off the values row in the header table
		display += "</tr></table>";
		display += "</td></tr>";

		GregorianCalendar cal = new GregorianCalendar();
		// Twelve months are shown from inMonth on, wrapping into the next year. Starting at 8 in
		// 2003 shows September 2003 to August 2004 under the header "2003 - 2004".
		for (int month = 0; month <= 11; month++) {
			int curYear = inYear;
			int curMonth = month + inMonth;
			while (curMonth > 11) {
				curYear++;
				curMonth -= 12;
			}
			cal.set(Calendar.YEAR, curYear);
			cal.set(Calendar.MONTH, curMonth);
			// All three fields are set before any get, so the day of the current date never causes
			// a rollover into the next month.
			cal.set(Calendar.DATE, 1);

			// Three months per row: index 0, 3, 6 and 9 open a row and 2, 5, 8 and 11 close it.
			if (month % 3 == 0)
				display += "<tr>";
			display += "<td valign=top>";

			// Determine how to display the header
			String encodedMonthHeader;
			if (bMonthBeforeYear)
				encodedMonthHeader = Encoder
						.encodeHTML((String) monthNames.get(curMonth))
						+ "&nbsp;&nbsp;" + curYear;
			else
				encodedMonthHeader = curYear + "&nbsp;&nbsp;"
						+ Encoder.encodeHTML((String) monthNames.get(curMonth));

			// monthly calendar table
			display += "<table class='layoutTable'><tr class='headingRow2'><td class='list' colspan=7 align=middle>"
					+ "<b>" + encodedMonthHeader + "</b></td></tr>";

			display += "<tr class='headingRow3'><td class='list' align=middle>"
					+ Encoder.encodeHTML(bundle
							.getString("schedule.calendar.su"))
					+ "</td>";
			display += "<td class='list' align=middle>"
					+ Encoder.encodeHTML(bundle
							.getString("schedule.calendar.mo")) + "</td>";
			display += "<td class='list' align=middle>"
					+ Encoder.encodeHTML(bundle
							.getString("schedule.calendar.tu")) + "</td>";
			display += "<td class='list' align=middle>"
					+ Encoder.encodeHTML(bundle
							.getString("schedule.calendar.we")) + "</td>";
			display += "<td class='list' align=middle>"
					+ Encoder.encodeHTML(bundle
							.getString("schedule.calendar.th")) + "</td>";
			display += "<td class='list' align=middle>"
					+ Encoder.encodeHTML(bundle
							.getString("schedule.calendar.fr")) + "</td>";
			display += "<td class='list' align=middle>"
					+ Encoder.encodeHTML(bundle
							.getString("schedule.calendar.sa"))
					+ "</td></tr>";

			boolean firstWeek = true;
			// DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, which matches the Su to Sa header.
			// The blanks fill the days before the 1st.
			int startDay = cal.get(Calendar.DAY_OF_WEEK);
			display += "<tr>";
			// Add blanks for the first week
			for (int dayOfWeek = 1; dayOfWeek < startDay; dayOfWeek++)
				display += "<td class='list'>&nbsp;</td>";

			// date keeps rising past maxDate to pad the last week with blanks. The loop ends only
			// after a full week row.
			for (int date = 1, maxDate = cal.getActualMaximum(Calendar.DATE); date <= maxDate;) {
				if (!firstWeek)
					display += "<tr>";

				for (int day = startDay; day <= 7; day++) {
					if (date <= maxDate) {
						// Receives the 0-based month used by Calendar.
						boolean isRunDay = calObj.isRunDay(date, curMonth,
								curYear);
						if (isRunDay)
							display += "<td class='list' align=middle bgcolor=#7fff00>"
									+ date + "</td>";
						else
							display += "<td class='list' align=middle>" + date
									+ "</td>";
					} else {
						display += "<td class='list'>&nbsp;</td>";
					}
					date++;
				}

				display += "</tr>";
				firstWeek = false;
				// Weeks after the first start on Sunday.
				startDay = 1;
			}
			display += "</table>";
			display += "</td>";
			if (month % 3 == 2)
				display += "</tr>";
		}
		display += "</table>"; // end main body table
		display += "</td>";
		display += "<td valign='top'>";
		// legend marker
		display += "<table><tr><td class='list' bgcolor='#7fff00'>&nbsp;&nbsp;&nbsp;</td>";
		// legend label
		String runDays = bundle
				.getString("schedule.runtime.calendar.rundays");
		display += "<td class='schedule'>" + runDays + "</td></tr>";
		display += "</table>";
		display += "</td></tr></table>";

		return display;
	}

	/**
	 * Only Japanese puts the year first. English, French, German and every other language put the
	 * month first.
	 */
	private static boolean isMonthBeforeYear(Locale locale) {
		String lang = locale.getLanguage();

		if (lang.equals("en") || lang.equals("fr") || lang.equals("de")) {
			return true;
		} else if (lang.equals("ja")) {
			return false;
		}

		return true;
	}
}
