package com.torvevia.webutil;

import java.util.TimeZone;

/**
 * A class used to handle the conversion of the TimeZone objects in TimeZone IDs.
 */
public class TimeZoneConversion {
    /**
     * Constants used to convert TimeZone into ID.
     */
    public static final int ID_BASE = 46000;

    /**
     * The array position fixes the numeric ID, ID_BASE + 2 * index. Inserting or reordering
     * entries shifts every later ID. "GMT-3" and the first "America/Buenos_Aires" are two separate
     * entries.
     */
    static String[] s_timezones = new String[] { "GMT", // +00:00
    "Europe/London", // +00:00
    "Europe/Berlin", // +01:00
    "Europe/Warsaw", // +01:00
    "Europe/Paris", // +01:00
    "Europe/Prague", // +01:00
    "Africa/Tunis", // +01:00
    "Africa/Ndjamena", // +01:00
    "Europe/Helsinki", // +02:00
    "Africa/Cairo", // +02:00
    "Africa/Johannesburg", // +02:00
    "Europe/Sofia", // +02:00
    "Asia/Jerusalem", // +02:00
    "Asia/Damascus", // +02:00
    "Asia/Riyadh", // +03:00
    "Europe/Moscow", // +03:00
    "Africa/Nairobi", // +03:00
    "Asia/Tehran", // +03:30
    "Asia/Baghdad", // +03:30
    "Asia/Tbilisi", // +04:00
    "Asia/Kabul", // +04:30
    "Asia/Yekaterinburg", // +05:00
    "Asia/Karachi", // +05:00
    "Asia/Calcutta", // +05:30
    "Asia/Katmandu", // +05:45
    "Asia/Dacca", // +06:00
    "Asia/Dacca", // +06:00
    "Asia/Colombo", // +06:00
    "Asia/Rangoon", // +06:30
    "Asia/Bangkok", // +07:00
    "Asia/Ulaanbaatar", // +08:00
    "Asia/Shanghai", // +08:00
    "Asia/Tokyo", // +08:00
    "Asia/Singapore", // +08:00
    "Australia/Perth", // +08:00
    "Asia/Taipei", // +08:00
    "Asia/Tokyo", // +09:00
    "Asia/Seoul", // +09:00
    "Asia/Yakutsk", // +09:00
    "Australia/Adelaide", // +09:30
    "Australia/Darwin", // +09:30
    "Australia/Sydney", // +10:00
    "Australia/Brisbane", // +10:00
    "Pacific/Guam", // +10:00
    "Australia/Sydney", // +10:00
    "Asia/Vladivostok", // +10:00
    "Asia/Magadan", // +11:00
    "Pacific/Auckland", // +12:00
    "Pacific/Fiji", // +12:00
    "Pacific/Tongatapu", // +13:00
    "Atlantic/Cape_Verde", // -01:00
    "Atlantic/Azores", // -01:00
    "Atlantic/South_Georgia", // -02:00 | GMT-02:00
    "GMT-3", "America/Buenos_Aires", // -03:00
    "America/Buenos_Aires", // -03:00
    "America/St_Johns", // -03:30
    "America/Lima", // -04:00
    "America/Caracas", // -04:00
    "America/Halifax", // -04:00
    "America/New_York", // -05:00
    "America/Montreal", // -05:00
    "America/Lima", // -05:00
    "America/Winnipeg", // -06:00
    "America/Mexico_City", // -06:00
    "America/Chicago", // -06:00
    "America/Chicago", // -06:00
    "America/Edmonton", // -07:00
    "America/Phoenix", // -07:00
    "America/Los_Angeles", // -08:00
    "America/Anchorage", // -09:00
    "Pacific/Honolulu", // -10:00
    "Pacific/Apia", // -11:00
    "GMT-12" // -12:00 | GMT-12:00
    };

    /**
     * Convert a time zone to a Crystal TimeZone ID.
     *
     * @param timezone A java time zone object.
     *
     * @return The Crystal TimeZone Id based on base offset or default timezone.
     */
    public static int convertToID(final TimeZone timezone) {
        // The JVM default zone always maps to 0, even when it appears in the table.
        if (TimeZone.getDefault().equals(timezone)) {
            return 0;
        }

        for (int i = 0; i < s_timezones.length; i++) {
            final String id = s_timezones[i];

            // Zones are compared with TimeZone.equals, and the first matching entry wins. A later
            // duplicate name is only reachable through convertToTimeZone.
            if (TimeZone.getTimeZone(id).equals(timezone)) {
                // Index 0 ("GMT") gives 46000 and index 2 gives 46004. All IDs produced are even.
                return ((i * 2) + ID_BASE);
            }
        }

        // An unmatched zone also gives 0, the same as the default zone.
        return 0;
    }

    /**
     * Convert a Crystal TimeZone ID to a Java TimeZone.
     *
     * @param id TimeZone ID Crystal.
     *
     * @return A java TimeZone object.
     */
    public static TimeZone convertToTimeZone(final int id) {
        // Any ID below 46000, including 0, maps to the default zone.
        if (id < ID_BASE) {
            return TimeZone.getDefault();
        }

        // Integer division rounds odd IDs down, so 46005 gives index 2, the same as 46004. An ID
        // past the table throws ArrayIndexOutOfBoundsException.
        final int index = (id - ID_BASE) / 2;

        return TimeZone.getTimeZone(s_timezones[index]);
    }

    public static String[] getTimeZoneIds() {
        // This returns the internal array itself, so writing into it changes both conversions.
        return s_timezones;
    }
}
