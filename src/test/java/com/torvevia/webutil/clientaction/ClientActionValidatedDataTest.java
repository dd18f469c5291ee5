/*
 * Checks ClientActionValidatedData, which reads the client-action parameters of a request and
 * keeps each well-formed value as a ValidParameter under a case-insensitive key. The raw value
 * stays available alongside. A rejected value is absent, and an empty value or markup makes the
 * whole data invalid.
 */
package com.torvevia.webutil.clientaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvevia.webutil.ValidParameter;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** A12: the client-action request parameters, parsed and validated. */
public class ClientActionValidatedDataTest {

    @Test
    public void parsesTheClientActionParameters() {
        ClientActionValidatedData data = new ClientActionValidatedData(new Web.Req()
                .p("objIds", "12,34").p("ctx", "multipage").p("actId", "5").p("ts", "100,200")
                .p("appKind", "ADM").p("other", "x").get());
        assertTrue(data.isValid());
        assertEquals(Arrays.asList(12, 34), ((ValidParameter) data.get("objIds")).castValue(List.class));
        // Looked up as "TS" though sent as "ts", so keys ignore case; ts parses to Longs while
        // objIds parses to Integers.
        assertEquals(Arrays.asList(100L, 200L), ((ValidParameter) data.get("TS")).castValue(List.class));
        assertEquals(5, data.getValidInt("actId"));
        assertEquals(5, data.getValidatedIntegerParameter().get("actId"));
        // The maps show keys in upper case and hold only the parameters of their type: actId for
        // integers.
        assertEquals("{ACTID=5}", data.getValidatedIntegerParameter().toString());
        assertEquals("multipage", data.getValidString("ctx"));
        // A parameter outside the known set is present but never valid.
        assertFalse(data.getValid("other"));
        assertTrue(data.getContains("other"));
        // Only the valid parameters among the names asked for appear, in that order; the comma is
        // URL-encoded as %2C, and the absent deltaId is skipped.
        assertEquals("actId=5&objIds=12%2C34", data.getValidQueryString(new String[] {"actId", "objIds", "deltaId"}));
    }

    @Test
    public void rejectsBadValues() {
        ClientActionValidatedData data = new ClientActionValidatedData(new Web.Req()
                .p("objIds", "12,,34").p("ctx", "popup").p("actId", "0x10").p("deltaId", "7")
                .p("containerId", "").p("ts", "1,a").get());
        assertNull(data.get("objIds"));
        assertNull(data.get("ctx"));
        assertNull(data.get("actId"));
        assertNull(data.get("ts"));
        assertEquals(7, data.getValidInt("deltaId"));
        // The empty containerId is what makes the data invalid, even though deltaId still parses.
        assertFalse("an empty value", data.isValid());

        data = new ClientActionValidatedData(new Web.Req().p("appKind", "ADM").p("ses", "a<script>b").get());
        assertFalse(data.isValid());
        assertNull(data.get("ses"));
        // The rejected value is still readable as raw, unvalidated text.
        assertEquals("a<script>b", data.getRawValue("ses"));
        assertEquals("ADM", data.getValidatedStringParameter().get("appKind"));
        assertEquals("{APPKIND=ADM}", data.getValidatedStringParameter().toString());
        // Each of these values makes the data invalid.
        for (String bad : new String[] {"it's", "x\"y", "a|b", "%3Cb", "eval(1)", "description"})
            assertFalse(bad, new ClientActionValidatedData(new Web.Req().p("appKind", bad).get()).isValid());
    }
}
