/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.occa.security;

import com.crystaldecisions.sdk.exception.SDKException;

import java.util.Locale;
import java.util.TimeZone;

/** The logged-on user. */
public interface IUserInfo {
    int getUserID() throws SDKException;

    Locale getLocale() throws SDKException;

    Locale getPreferredViewingLocale() throws SDKException;

    boolean isUserDefaultLocale() throws SDKException;

    TimeZone getTimeZone() throws SDKException;
}
