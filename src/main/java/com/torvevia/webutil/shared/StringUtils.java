package com.torvevia.webutil.shared;

/**
 * A string manipulation.
 */
public final class StringUtils {
    /**
     * Replaces all occurrences of input pattern inside a input string with another (arg) string.
     * 
     * @param source input string
     * @param pattern pattern
     * @param arg string to replace with
     * @return modified souce string
     */
    public static String replace(final String source, final String pattern, final String arg) {
        // A null source yields null; a null pattern throws NullPointerException at the length
        // check below.
        if (source == null) {
            return null;
        }

        // an empty pattern matches everywhere and would never terminate
        if (pattern.length() == 0) {
            return source;
        }

        String result = source;
        int startIndex = source.indexOf(pattern);

        while (startIndex != -1) {
            result = new StringBuffer().append(result.substring(0, startIndex)).append(arg).append(
                    result.substring(Math.min(startIndex + pattern.length(), result.length())))
                    .toString();

            // The search resumes after the inserted text, so a replacement that contains the
            // pattern is never rescanned. replace("aa", "a", "ba") gives "baba".
            startIndex = startIndex + arg.length();
            if (startIndex > result.length()) {
                break;
            }

            startIndex = result.indexOf(pattern, startIndex);
        }

        return result;
    }
}
