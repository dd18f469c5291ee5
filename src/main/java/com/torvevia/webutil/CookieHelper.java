package com.torvevia.webutil;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;

import java.util.Date;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * This class contains common helper method.
 */
public class CookieHelper
{
    /**
     * Get the cookie value from the cookie array for the specified name.
     *
     * @param cookies - the array of Cookies
     * @param cookieName - the cookie name to find
     *
     * @return the cookie value or the empty string
     */
    public static String getCookieValue(final Cookie[] cookies, final String cookieName)
    {
        // A null array gives "", the same result as a missing cookie or an empty value.
        if (cookies != null )
        {
            for (int i = 0; i < cookies.length; i++)
            {
                // The first cookie with a matching name wins, and later duplicates are ignored.
                if (cookies[i].getName().equals(cookieName))
                {
                    return cookies[i].getValue();
                }
            }
        }

        return "";
    }

    /**
     * addHttpOnlyCookie.
     *
     * @param response - the HTTP response
     * @param name - the cookie name
     * @param value - the cookie value
     */
    public static void addHttpOnlyCookie(final HttpServletResponse response,
        final String name, final String value)
    {
        // A null path becomes "/" and an age of 0 means a session cookie. The cookie is sent
        // without the Secure attribute.
        addHttpOnlyCookie(response, name, value, null, 0);
    }


    public static void addHttpOnlyCookie(final HttpServletResponse response,
        final String name, final String value, final String path, final int age)
    {
        addHttpOnlyCookie(response, name, value, path, age, false);
    }

    /**
     * addHttpOnlyCookie.
     *
     * @param response - the HTTP response
     * @param name - the cookie name
     * @param value - the cookie value
     * @param path - the cookie path
     * @param lifetime - the cookie lifetime in seconds, 0 for a session cookie
     * @param secure - true to make the cookie secure, false otherwise
     */
    public static void addHttpOnlyCookie(final HttpServletResponse response,
        final String name, final String value, final String path, final int lifetime, final boolean secure)
    {
        // The name must be an HTTP token, as checked by isToken. The value is not checked or
        // quoted, so callers must encode it themselves.
        if (!isToken(name))
        {
            throw new IllegalArgumentException("Invalid cookie name: " + name);
        }

        String sCookie = "";

        sCookie = new StringBuffer().append(sCookie).append(name).append("=").append(value)
            .append("; Path=").append(((path == null) ? "/" : path)).append("; HttpOnly").toString();

        if (lifetime != 0)
        {
            // The expiry is now plus lifetime seconds. The 1000L keeps the product in long range,
            // so 3600 gives 3,600,000 ms. A negative lifetime produces a past date.
            Date utilDate = new Date(new java.util.Date().getTime() + (1000L * lifetime));
            // Locale.US keeps day and month names in English whatever the server locale is. The
            // year has two digits.
            DateFormat dateFormatExpires = new SimpleDateFormat("E, dd-MMM-yy HH:mm:ss 'GMT'", Locale.US);
            dateFormatExpires.setTimeZone(TimeZone.getTimeZone("GMT"));
            sCookie = new StringBuffer().append(sCookie).append("; Expires=").append(dateFormatExpires.format(utilDate)).toString();
        }

        if (secure)
        {
            sCookie = new StringBuffer().append(sCookie).append("; Secure").toString();
        }
        // The header is built by hand so that HttpOnly can be included. addHeader keeps any
        // Set-Cookie headers already on the response.
        response.addHeader("Set-Cookie", sCookie);
    }

    private static boolean isToken(final String value)
    {
        if (value == null || value.length() == 0)
        {
            return false;
        }
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            // Only printable ASCII from 0x21 to 0x7E is allowed, minus separators, so a space, '='
            // or ';' rejects the name.
            if (c < 0x21 || c > 0x7e || "()<>@,;:\\\"/[]?={}".indexOf(c) != -1)
            {
                return false;
            }
        }
        return true;
    }
}
