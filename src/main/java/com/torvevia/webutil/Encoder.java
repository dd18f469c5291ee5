package com.torvevia.webutil;

import com.torvevia.webutil.clientaction.LogicUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes values for the places they are written to: HTML text and attributes, JavaScript string
 * literals, URL query components, cookies and InfoStore query literals. Null gives "" for the
 * HTML, JavaScript and URL encodings.
 */
public class Encoder {

    /** Safe in HTML text and in single- or double-quoted attributes. */
    public static String encodeHTML(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Safe inside a JavaScript string literal in either quote, and inside a script block: quotes,
     * backslashes, line breaks and the characters of markup are written as \\uXXXX escapes.
     */
    public static String encodeJS(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A URL query component, in UTF-8. */
    public static String encodeURL(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The inverse of decodeCookie: letters, digits and ".-_*" stay, other characters become %XX
     * (below 256) or %uXXXX.
     */
    public static String encodeCookie(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || ".-_*".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format(c < 256 ? "%%%02X" : "%%u%04X", (int) c));
            }
        }
        return sb.toString();
    }

    public static String decodeCookie(String s) {
        return ClientUtils.decodeCookie(s);
    }

    /** Escapes the LIKE wildcards of the query language and doubles single quotes. */
    public static String encodeQueryWildcards(String s) {
        return LogicUtils.WrapWildCardCharsFromString(s);
    }

    /** A whole single-quoted literal of the query language, inner quotes doubled. */
    public static String quoteObjectProp(String s) {
        return "'" + (s == null ? "" : LogicUtils.QuoteObjectProp(s)) + "'";
    }
}
