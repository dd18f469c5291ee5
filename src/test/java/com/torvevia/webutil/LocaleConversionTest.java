/*
 * Checks LocaleConversion.getLocaleDisplayName against the JDK's localized language names and, for
 * Chinese, against the two strings of the library's resource bundle, chosen by region.
 */
package com.torvevia.webutil;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class LocaleConversionTest {

    /** Language names in the target locale (English without one); Chinese by region from the library's bundle. */
    @Test
    public void displayNames() {
        // The expected Chinese names are read from the bundle, so the test follows its text rather
        // than a fixed string.
        ResourceBundle names = ResourceBundle.getBundle("com.torvevia.webutil.shared.WebUtilResources");
        assertEquals("allemand", LocaleConversion.getLocaleDisplayName(Locale.GERMANY, Locale.FRENCH));
        assertEquals("English", LocaleConversion.getLocaleDisplayName(Locale.UK, null));
        // A null locale yields an empty string, not an exception.
        assertEquals("", LocaleConversion.getLocaleDisplayName(null, Locale.FRENCH));
        String traditional = names.getString("language.chinese.traditional");
        String simplified = names.getString("language.chinese.simplified");
        assertEquals(traditional, LocaleConversion.getLocaleDisplayName(new Locale("zh", "TW"), Locale.FRENCH));
        // Locale upper-cases the country, so "hk" matches like "HK".
        assertEquals(traditional, LocaleConversion.getLocaleDisplayName(new Locale("zh", "hk"), null));
        assertEquals(traditional, LocaleConversion.getLocaleDisplayName(new Locale("zh", "MO"), null));
        assertEquals(simplified, LocaleConversion.getLocaleDisplayName(new Locale("zh", "CN"), null));
        // Chinese with no region counts as simplified.
        assertEquals(simplified, LocaleConversion.getLocaleDisplayName(new Locale("zh"), null));
    }
}
