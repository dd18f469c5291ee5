package com.torvevia.webutil;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

public class TimeZoneConversionTest {

    /** A zone of the table goes to its ID (46000 + 2 x position) and back to the same zone. */
    @Test
    public void zoneToIdAndBack() {
        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        assertEquals(46004, TimeZoneConversion.convertToID(berlin));
        assertEquals(berlin, TimeZoneConversion.convertToTimeZone(46004));
    }

    /** The default zone and zones outside the table give 0; IDs below the base, 0 among them, give the default zone;
     *  a zone listed twice takes its first ID; an odd ID is read as the even one below it. */
    @Test
    public void defaultUnknownDuplicateAndOddIds() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            assertEquals(0, TimeZoneConversion.convertToID(TimeZone.getDefault()));
            assertEquals(0, TimeZoneConversion.convertToID(TimeZone.getTimeZone("Europe/Madrid")));
            assertEquals(TimeZone.getDefault(), TimeZoneConversion.convertToTimeZone(0));
            assertEquals(TimeZone.getDefault(), TimeZoneConversion.convertToTimeZone(45998));
            assertEquals(46000 + 2 * 41, TimeZoneConversion.convertToID(TimeZone.getTimeZone("Australia/Sydney")));
            assertEquals("Australia/Sydney", TimeZoneConversion.convertToTimeZone(46000 + 2 * 44).getID());
            assertEquals("GMT-12:00", TimeZoneConversion.convertToTimeZone(46000 + 2 * 73 + 1).getID());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
