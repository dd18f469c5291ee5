package com.torvevia.webutil.shared;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringUtilsTest {

    /** Every occurrence is replaced and the replacement is not rescanned; a shrinking or empty replacement, no match,
     *  an empty pattern and a null source. */
    @Test
    public void replacesEveryOccurrence() {
        assertEquals("baba", StringUtils.replace("aa", "a", "ba"));
        assertEquals("xyx", StringUtils.replace("xabcyxabc", "abc", ""));
        assertEquals("1.2.", StringUtils.replace("1::2::", "::", "."));
        assertEquals("abc", StringUtils.replace("abc", "d", "e"));
        assertEquals("abc", StringUtils.replace("abc", "", "e"));
        assertNull(StringUtils.replace(null, "a", "b"));
    }
}
