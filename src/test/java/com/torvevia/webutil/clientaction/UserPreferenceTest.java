/*
 * Checks that preferences encoded by UserPreference.constructQueryParameter come back when read
 * from a request whose pref parameter carries them, both as a whole UserPreferenceData and one key
 * at a time. Each test builds its request with withPref, which strips the leading "pref=" and
 * URL-decodes the rest. The request double therefore holds the decoded value, as a servlet
 * container would present it.
 */
package com.torvevia.webutil.clientaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** A10: preferences written into the pref URL parameter and read back from a request. */
public class UserPreferenceTest {

    /**
     * Expects the argument to start with exactly "pref="; the decoded remainder becomes the only
     * value of pref, and the double URL-encodes it again if asked for its query string.
     */
    static HttpServletRequest withPref(String queryParameter) throws Exception {
        String value = URLDecoder.decode(queryParameter.substring("pref=".length()), "UTF-8");
        return new Web.Req().p("pref", value).get();
    }

    @Test
    public void preferencesRoundTripThroughThePrefParameter() throws Exception {
        UserPreferenceData data = new UserPreferenceData();
        data.setMax_Page_Objects_Ure_Tree("40");
        data.setMax_Page_Objects_Control("7");
        data.setTheTimeZone("Asia/Tokyo");
        data.setMeasuring_Unit("cm");
        data.setShowFilters(false);
        data.setSMTPFrom(false);
        data.setPromptForUnsavedData(false);
        HttpServletRequest request = withPref(UserPreference.constructQueryParameter(data));

        UserPreferenceData back = UserPreference.getUserPrefParameters(request);
        // This value was never set in the test, yet 15 is expected back.
        assertEquals("15", back.getMax_Page_Objects_Ure());
        assertEquals("40", back.getMax_Page_Objects_Ure_Tree());
        assertEquals("7", back.getMax_Page_Objects_Control());
        assertEquals("Asia/Tokyo", back.getTheTimeZone());
        assertEquals("cm", back.getMeasuring_Unit());
        // One assertion covers all three flags: it fails if any of them reads back true.
        assertFalse(back.isShowFilters() || back.isSMTPFrom() || back.getPromptForUnsavedData());
        // The expected values show that tz carries the time zone and maxOpageC carries
        // Max_Page_Objects_Control.
        assertEquals("Asia/Tokyo", UserPreference.getUserPrefParameter(request, "tz"));
        assertEquals("7", UserPreference.getUserPrefParameter(request, "maxOpageC"));
    }

    @Test
    public void singleValuesAreFoundByTheirWholeKey() throws Exception {
        // maxOpageU left out: its name is the start of maxOpageUt, which must not answer for it
        UserPreferenceData data = new UserPreferenceData();
        data.setMax_Page_Objects_Ure(null);
        data.setMax_Page_Objects_Ure_Tree("40");
        HttpServletRequest request = withPref(UserPreference.constructQueryParameter(data));
        // A key absent from the pref value reads as an empty string, unlike a request with no pref
        // parameter at all, which reads as null below.
        assertEquals("", UserPreference.getUserPrefParameter(request, "maxOpageU"));
        assertEquals("40", UserPreference.getUserPrefParameter(request, "maxOpageUt"));
        // Reading the whole object still yields 15 for the key that was written as null.
        assertEquals("15", UserPreference.getUserPrefParameters(request).getMax_Page_Objects_Ure());
        assertNull(UserPreference.getUserPrefParameter(new Web.Req().get(), "tz"));
    }
}
