package com.torvevia.webutil.clientaction;

import static org.junit.Assert.*;

import org.junit.Test;

public class LogicUtilsTest {

    /** The LIKE wildcards and brackets are escaped in brackets, single quotes doubled; null and "" pass through. */
    @Test
    public void escapesWildcardsAndQuotes() {
        assertEquals("50[%] [_]x[_] [[]a[]] O''Brien", LogicUtils.WrapWildCardCharsFromString("50% _x_ [a] O'Brien"));
        assertEquals("", LogicUtils.WrapWildCardCharsFromString(""));
        assertNull(LogicUtils.WrapWildCardCharsFromString(null));
        assertEquals("50% [a] O''Brien", LogicUtils.QuoteObjectProp("50% [a] O'Brien"));
        assertNull(LogicUtils.QuoteObjectProp(null));
    }
}
