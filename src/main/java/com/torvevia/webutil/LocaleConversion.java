package com.torvevia.webutil;

import com.torvevia.foundation.language.LocaleConverter;

import java.util.Locale;
import java.util.ResourceBundle;

public class LocaleConversion extends LocaleConverter {
    /**
     * The bundle is loaded once, at class initialisation, for the JVM default locale. A missing
     * bundle makes the class fail to load.
     */
    static ResourceBundle bundle = ResourceBundle.getBundle("com.torvevia.webutil.shared.WebUtilResources");

    /**
     * Returns the specified locale's display name in the specified target locale. Localize the special case of Chinese Traditional/Simplified.
     * 
     * @param loc
     *            to convert.
     * @param targetLoc
     *            the display locale; English is used when null.
     */
    public static String getLocaleDisplayName(final Locale loc, Locale targetLoc) {
	if (loc == null) {
	    return "";
	}
	if (targetLoc == null) {
	    targetLoc = new Locale("en");
	}
	// For Chinese, TW, HK and MO give Traditional, and any other country or none gives Simplified.
	// These names come from the bundle and ignore targetLoc.
	if ("zh".equalsIgnoreCase(loc.getLanguage())) {
	    final String country = loc.getCountry();
	    if ("TW".equalsIgnoreCase(country) || "HK".equalsIgnoreCase(country) || "MO".equalsIgnoreCase(country)) {
		return bundle.getString("language.chinese.traditional");
	    }
	    return bundle.getString("language.chinese.simplified");
	}
	// Only the language is shown, so en_US and en_GB both display as "English".
	return loc.getDisplayLanguage(targetLoc);
    }
}
