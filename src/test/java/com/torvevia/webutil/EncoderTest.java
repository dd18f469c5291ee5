package com.torvevia.webutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class EncoderTest {

    /** Undoes the \\uXXXX escapes of encodeJS, as a JavaScript string literal does. */
    private static String unescapeJS(String s) {
        Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Test
    public void htmlIsSafeInTextAndInEitherQuotedAttribute() {
        String s = "<b a=\"1\" c='2'>&amp;</b>";
        String enc = Encoder.encodeHTML(s);
        assertEquals("&lt;b a=&quot;1&quot; c=&#39;2&#39;&gt;&amp;amp;&lt;/b&gt;", enc);
        assertTrue(enc.matches("[^<>\"']*"));
        assertEquals("", Encoder.encodeHTML(null));
    }

    @Test
    public void jsIsSafeInEitherQuoteAndInAScriptBlock() {
        String s = "</script><script>alert('x\" \\ \n\r\u2028é')</script>";
        String enc = Encoder.encodeJS(s);
        // Nothing that ends a literal, a line or the script block is left as it is.
        assertTrue(enc, enc.matches("[^<>'\"\n\r\u2028&]*"));
        assertEquals(-1, enc.replace("\\u", "").indexOf('\\'));
        assertEquals(s, unescapeJS(enc));
        assertEquals("", Encoder.encodeJS(null));
    }

    @Test
    public void cookieRoundTripsThroughClientUtilsDecodeCookie() {
        String s = "ses a+b%c;d=e,f\"g'h\\i\u00e9\u20ac\u0001.-_*";
        String enc = Encoder.encodeCookie(s);
        assertTrue(enc, enc.matches("[A-Za-z0-9.\\-_*%]*"));
        assertEquals(s, ClientUtils.decodeCookie(enc));
        assertEquals(s, Encoder.decodeCookie(enc));
    }

    @Test
    public void urlAndQueryLanguageEncodings() {
        assertEquals("a+b%26c%3Dd%2F%C3%A9", Encoder.encodeURL("a b&c=d/\u00e9"));
        assertEquals("", Encoder.encodeURL(null));
        assertEquals("50[%][_][[]x[]]''", Encoder.encodeQueryWildcards("50%_[x]'"));
        assertEquals("'O''Brien'", Encoder.quoteObjectProp("O'Brien"));
    }
}
