/*
 * Static string escapers for building SDK query text from raw values.
 */
package com.torvevia.webutil.clientaction;

public class LogicUtils {

    /**
     * Escapes the wildcard characters _ % [ ] and doubles single quotes.
     */
    public static String WrapWildCardCharsFromString(String text) {

	if (null == text || "".equals(text)) return text;
	StringBuffer result = new StringBuffer();
	for (int i = 0; i < text.length();i++) {
	    switch (text.charAt(i)) {
		case ']':
		    result.append("[]]");
		    break;
		case '_':
		    result.append("[_]");
		    break;
		case '%':
		    result.append("[%]");
		    break;
		case '[':
		    result.append("[[]");
		    break;
		case '\'':
		    result.append("''");
		    break;
		default:
		    result.append(text.charAt(i));
		    break;
	    }
	}

	return result.toString();
    }

    /**
     * Only doubles single quotes, so O'Neil becomes O''Neil. Index uses this on order-by values it
     * places inside quoted literals; wildcards are left alone because those clauses use comparison
     * operators rather than pattern matching.
     */
    public static String QuoteObjectProp(String text) {

	if (null == text || "".equals(text)) return text;
	StringBuffer result = new StringBuffer();
	for (int i = 0; i < text.length();i++) {
	    switch (text.charAt(i)) {
		case '\'':
		    result.append("''");
		    break;
		default:
		    result.append(text.charAt(i));
		    break;
	    }
	}

	return result.toString();
    }
}
