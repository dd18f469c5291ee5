/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

import java.util.List;
import java.util.Locale;

/** The locales installed on the platform. */
public interface ILanguageMgr {
    /** The installed locales, as Locale objects. */
    List getInstalledLocales() throws SDKException;

    /** The installed locale closest to the given one. */
    Locale getEffectiveInstalledLocale(Locale locale) throws SDKException;
}
