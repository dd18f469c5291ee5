/*
 * Checks CookieHelper's Set-Cookie header building and its lookup of a value in a cookie array.
 * The response is a proxy that records only addHeader("Set-Cookie", ...) calls and ignores every
 * other method. Headers are compared as exact strings, except Expires, which is parsed back as a
 * GMT date and checked against a time window around the call.
 */
package com.torvevia.webutil;

import static org.junit.Assert.*;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class CookieHelperTest {

    /** A response that keeps the Set-Cookie headers added to it. */
    private static HttpServletResponse response(final List headers) {
        // The dynamic proxy implements the whole interface; each call returns null, which suits
        // void methods such as addHeader.
        return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class[] { HttpServletResponse.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        // Any other method or header is ignored.
                        if (m.getName().equals("addHeader") && "Set-Cookie".equals(args[0])) {
                            headers.add(args[1]);
                        }
                        return null;
                    }
                });
    }

    /** Path, Expires (lifetime seconds from now, in GMT), Secure; names that are not HTTP tokens are refused. */
    @Test
    public void httpOnlyCookieAttributes() throws Exception {
        List headers = new ArrayList();
        HttpServletResponse resp = response(headers);
        CookieHelper.addHttpOnlyCookie(resp, "a", "1");
        // A lifetime of 0 writes no Expires, and the secure flag appends "; Secure"; with a null
        // path, as for "c", the path becomes "/".
        CookieHelper.addHttpOnlyCookie(resp, "b", "2", "/app", 0, true);
        // Rounded down to the whole second, since Expires carries only second precision.
        long before = System.currentTimeMillis() / 1000 * 1000;
        CookieHelper.addHttpOnlyCookie(resp, "c", "3", null, 3600);
        // A negative lifetime gives an Expires date in the past.
        CookieHelper.addHttpOnlyCookie(resp, "d", "", "/", -60, false);
        assertEquals("a=1; Path=/; HttpOnly", headers.get(0));
        assertEquals("b=2; Path=/app; HttpOnly; Secure", headers.get(1));
        String c = (String) headers.get(2);
        assertTrue(c, c.startsWith("c=3; Path=/; HttpOnly; Expires="));
        SimpleDateFormat gmt = new SimpleDateFormat("E, dd-MMM-yy HH:mm:ss 'GMT'", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        long expires = gmt.parse(c.substring(c.indexOf("Expires=") + 8)).getTime();
        // Expires must fall between the second before the call plus one hour and now plus one
        // hour.
        assertTrue(expires >= before + 3600000L && expires <= System.currentTimeMillis() + 3600000L);
        String d = (String) headers.get(3);
        assertTrue(gmt.parse(d.substring(d.indexOf("Expires=") + 8)).getTime() < System.currentTimeMillis());

        // A space, '=', ';', the empty name, null and a non-ASCII letter are all refused.
        String[] bad = { "a b", "a=b", "a;b", "", null, "\u00e9" };
        for (int i = 0; i < bad.length; i++) {
            try {
                CookieHelper.addHttpOnlyCookie(resp, bad[i], "v");
                fail(bad[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Refused names add no header, so only the four earlier ones remain.
        assertEquals(4, headers.size());
    }

    /** The first cookie of the name gives its value; no cookies or no such cookie give "". */
    @Test
    public void cookieValues() {
        Cookie[] cookies = { new Cookie("x", "1"), new Cookie("y", "2"), new Cookie("y", "3") };
        // With two "y" cookies the first one wins.
        assertEquals("2", CookieHelper.getCookieValue(cookies, "y"));
        assertEquals("", CookieHelper.getCookieValue(cookies, "z"));
        assertEquals("", CookieHelper.getCookieValue(null, "x"));
    }
}
