/*
 * Checks ClientUtils' formatting helpers as plain calls, with no server running. The tests cover
 * resource bundle loading and message formatting with arguments, exception messages in a locale,
 * byte counts scaled to K/M/G/T in a locale's number format, second/minute/day conversions, cookie
 * decoding and the language check. Each expected string fixes the exact spacing, rounding and
 * separators, so it also serves as the specification of the output format.
 */
package com.torvevia.webutil;

import static org.junit.Assert.*;

import com.crystaldecisions.sdk.exception.SDKException;
import com.torvevia.webutil.clientaction.ClientActionException;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

/** ClientUtils' bundles and messages, byte and time formatting, cookie decoding and supported languages. */
public class ClientUtilsFormatTest {

    /**
     * Base name of the test bundle on the classpath; a German variant and a default one must both
     * exist for the first test.
     */
    private static final String BUNDLE = "utils.Messages";

    @Test
    public void bundlesAndMessages() {
        ResourceBundle de = ClientUtils.getBundle(BUNDLE, Locale.GERMANY);
        // The "hello" pattern takes two arguments, both passed as strings here.
        assertEquals("Hallo Ann, es ist 5", ClientUtils.getLocalizedString(de, "hello", new String[] { "Ann", "5" }));
        assertEquals("Plain text", ClientUtils.getLocalizedString(de, "plain"));
        // A null bundle yields an empty string rather than an exception.
        assertEquals("", ClientUtils.getLocalizedString(null, "plain"));
        // A null locale still resolves a bundle, here the English text.
        ResourceBundle en = ClientUtils.getBundle(BUNDLE, null);
        assertEquals("Hello Ann, it's 5", ClientUtils.formatResourceString(en, "hello", new Object[] { "Ann", Integer.valueOf(5) }));

        ClientActionException e = ClientUtils.createExceptionWithResourceString(BUNDLE, Locale.GERMAN, "hello", new Object[] { "Bo", "6" });
        assertEquals("Hallo Bo, es ist 6", e.getMessage());
        assertEquals("Hallo Bo, es ist 6", ClientUtils.getLocalizedMessage(e, Locale.GERMAN));
        // A library exception gets its message in the requested locale, with the id 7 placed into
        // the text.
        assertEquals("Invalid object id: 7", ClientUtils.getLocalizedMessage(new SDKException.InvalidObjectID(Integer.valueOf(7)), Locale.US));
        // An exception without a message falls back to its class name, but an empty message stays
        // empty.
        assertEquals("java.lang.IllegalStateException", ClientUtils.getLocalizedMessage(new IllegalStateException(), Locale.US));
        assertEquals("", ClientUtils.getLocalizedMessage(new Exception(""), Locale.US));
    }

    @Test
    public void bytesAndTimes() {
        // Below 1024 no unit letter is written, but the trailing space remains; 1023 still gets
        // the locale's grouping comma.
        assertEquals("0 ", ClientUtils.FormatNumberOfBytes(0, Locale.US));
        assertEquals("1,023 ", ClientUtils.FormatNumberOfBytes(1023, Locale.US));
        // 1536 / 1024 = 1.5, written with the locale's decimal mark.
        assertEquals("1.5 K", ClientUtils.FormatNumberOfBytes(1536, Locale.US));
        assertEquals("1,5 K", ClientUtils.FormatNumberOfBytes(1536, Locale.GERMANY));
        // At most three fraction digits: 2.3333333 M rounds to 2.333.
        assertEquals("2.333 M", ClientUtils.FormatNumberOfBytes(2.3333333 * 1024 * 1024, Locale.US));
        assertEquals("1 G", ClientUtils.FormatNumberOfBytes(1024.0 * 1024 * 1024, Locale.US));
        // 2^50 bytes is 1024 T; T is the largest unit, so the number grows with grouping instead
        // of moving to another unit.
        assertEquals("1,024 T", ClientUtils.FormatNumberOfBytes(Math.pow(2, 50), Locale.US));
        // Negative counts are not scaled: -2048 stays in bytes.
        assertEquals("-2,048 ", ClientUtils.FormatNumberOfBytes(-2048, Locale.US));

        // Results are truncated toward zero: 172799 s is one second short of two days and gives 1,
        // 179 s gives 2 minutes, and -59 s gives 0.
        assertEquals(1, ClientUtils.getDaysFromSeconds(172799));
        assertEquals(2, ClientUtils.getMinutesFromSeconds(179));
        assertEquals(0, ClientUtils.getMinutesFromSeconds(-59));
        assertEquals(259200, ClientUtils.getSecondsFromDays(3));
        assertEquals(180, ClientUtils.getSecondsFromMinutes(3));
    }

    /** %XX and %uXXXX escapes and '+' are decoded, and encodeCookie's output comes back; bad escapes throw. */
    @Test
    public void cookieDecodingAndLanguages() {
        // Both %20 and '+' become spaces, %u0041 is 'A' and %u20AC is the euro sign.
        assertEquals("a b cA\u20ac", ClientUtils.decodeCookie("a%20b+c%u0041%u20AC"));
        String odd = "x=1; y=\u00e9+\u4e2d \"q\"";
        // Separators, quotes and non-ASCII characters survive encodeCookie followed by
        // decodeCookie.
        assertEquals(odd, ClientUtils.decodeCookie(Encoder.encodeCookie(odd)));
        assertNull(ClientUtils.decodeCookie(null));
        try {
            // A non-hex escape throws IllegalArgumentException, while an escape cut short at the
            // end of the input throws StringIndexOutOfBoundsException.
            ClientUtils.decodeCookie("%zz");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            ClientUtils.decodeCookie("ab%4");
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
        }

        // Codes are matched case-sensitively: "EN" is refused although "en" is accepted.
        assertTrue(ClientUtils.isLanguageSupported("en") && ClientUtils.isLanguageSupported("zh") && ClientUtils.isLanguageSupported("sv"));
        assertFalse(ClientUtils.isLanguageSupported("EN") || ClientUtils.isLanguageSupported("ru"));
    }
}
