/*
 * Exercises the page bean base, validated query strings and JSFUtils on requests made through Web.
 * Page supplies the hooks that init calls: the resource bundle, the capture of init failures, and
 * the validated request data and query string. Query adds checks for the id and name parameters on
 * top of ValidatedQueryString's parsing. JSFUtils reads the FacesContext current for the latest
 * Web request, so each check follows the get or post that builds the context it needs.
 */
package com.torvevia.webutil.jsf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torvevia.webutil.Encoder;
import com.torvevia.webutil.ValidatedRequestData;
import com.torvevia.webutil.clientaction.ClientActionValidatedData;
import com.torvevia.webutil.jsf.JSFUtils;
import com.torvevia.webutil.jsf.Web;

import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** C14: the page bean base (locales, time zone, texts, messages), validated query strings and JSFUtils. */
public class BasicPageBeanTest {
    @Before
    public void start() { Web.start(); }

    @AfterClass
    public static void stop() { Web.stop(); }

    public static class Page extends BasicPageBean {
        Exception failed;
        protected String getResourceBundleName() { return "com.torvevia.webutil.jsf.Strings"; }
        /**
         * Failures are kept rather than thrown, so the test can assert that init raised none.
         */
        protected void handleInitException(Exception e) { failed = e; }
        protected ValidatedRequestData initValidatedRequestData(HttpServletRequest request) { return new ClientActionValidatedData(request); }
        protected ValidatedQueryString initValidatedQueryString(HttpServletRequest request) { return new Query(request.getQueryString()); }
    }

    /** Takes a positive id and a short name. */
    public static class Query extends ValidatedQueryString {
        public Query(String raw) { super(raw); }
        public Query() { }

        public void validateID(String value, item current) {
            validateInteger(value, current);
            // validateInteger decides whether the text parses. && skips the cast when it does not,
            // and then the id must also be above zero: "id=0" is invalid, while "id=764" is valid.
            current.valid = current.valid && ((Integer) current.value).intValue() > 0;
        }

        public void validateNAME(String value, item current) {
            // Names of at most 9 characters pass, checked on the decoded value: "bob" and "a b"
            // pass, and "abcdefghij" would not.
            current.valid = value.length() < 10;
            current.value = value;
        }
    }

    @Test
    public void pageBeanGivesTheUsersLocalesTimeZoneTextsAndMessages() throws Exception {
        // The user of this request gives German product and view locales and a Tokyo time zone, as
        // the assertions show.
        Web web = Web.ann();
        FacesContext fc = web.get("/jsp/page.faces", "actId", "61", "id", "7");
        Page page = new Page();
        page.init(web.request());
        assertNull(page.failed);
        assertEquals(new Locale("de"), page.getProductLocale());
        assertEquals(new Locale("de"), page.getLocale());
        assertEquals(Locale.GERMANY, page.getPreferredViewingLocale());
        assertEquals(TimeZone.getTimeZone("Asia/Tokyo"), page.getTimeZone());
        assertEquals("User groups", page.getResourceString("LabelUserGroups"));
        // A key missing from the bundle comes back wrapped in ??? marks instead of throwing.
        assertEquals("???NoSuchKey???", page.getResourceString("NoSuchKey"));
        assertEquals("The request parameter objIds is missing.", page.formatResourceString("error.clientaction.missingparameter", new Object[] {"objIds"}));
        // The safe query string keeps actId=61 and leaves out id=7, while id stays readable
        // through the validated query string.
        assertTrue(page.getSafeQueryString(), page.getSafeQueryString().contains("actId=61") && !page.getSafeQueryString().contains("id=7"));
        assertEquals(7, page.getValidatedQueryString().getValidInt("id"));

        // The warning with empty text and the info with null text add nothing to the concatenated
        // texts, yet the fatal message still sets the maximum severity.
        BasicPageBean.createErrorMessage("broken");
        BasicPageBean.createWarningMessage("");
        BasicPageBean.createInfoMessage(null);
        BasicPageBean.createFatalMessage("lost");
        assertEquals("brokenlost", Web.messages(fc));
        assertEquals(FacesMessage.SEVERITY_FATAL, fc.getMaximumSeverity());

        // without a session: the browser's locale, narrowed to an installed one for the product
        web = new Web();
        web.get("/jsp/page.faces");
        page = new Page();
        page.init(web.request());
        assertEquals(new Locale("de"), page.getProductLocale());
        assertEquals(TimeZone.getDefault(), page.getTimeZone());
    }

    @Test
    public void queryStringKeepsOnlyValidParameters() throws Exception {
        // x=1 is present but has no check, so it is invalid. "bad" has no "=", and "=5" has an
        // empty name, so neither is kept as a parameter. The query as a whole is therefore
        // invalid.
        Query query = new Query("id=764&name=a%20b&x=1&bad&=5&name2=");
        assertFalse(query.isValid());
        // Only id and name survive, in their original order and still percent-encoded.
        assertEquals("id=764&name=a%20b", query.getValidQueryString());
        assertEquals("a b", query.getValidString("NAME"));
        // The URL-encoded map uses form encoding, so the decoded space in "a b" becomes "+".
        assertEquals("a+b", query.getURLEncodedValidatedStringParameter().get("name"));
        assertEquals(Integer.valueOf(764), query.getValidatedIntegerParameter().get("id"));
        assertTrue(query.getContains("x"));
        assertFalse(query.getValid("x"));
        assertNull(query.getValidatedStringParameter().get("bad"));
        try {
            // name holds a string value, so asking for it as an int throws.
            query.getValidInt("name");
            fail("not a number");
        } catch (IllegalArgumentException e) {
        }
        try {
            query.getValid("absent");
            fail("not in the query");
        } catch (IllegalArgumentException e) {
        }
        assertTrue(new Query("id=3&name=bob").isValid());
        assertFalse(new Query("id=0").isValid());
        // A null query has no parameters and so nothing invalid.
        assertTrue(new Query(null).isValid());
        assertFalse(new Query().getContains("id"));
        // "100%" is a broken percent escape, which makes name invalid and leaves only id in the
        // valid query string.
        query = new Query("id=5&name=100%");
        assertFalse(query.isValid());
        assertEquals("id=5", query.getValidQueryString());
    }

    @Test
    public void jsfUtilsReadCookiesAndEndTheResponseWithARedirectOrPost() throws Exception {
        Web web = new Web();
        // Encoding the value lets the space, semicolon and accented letter survive the cookie, and
        // getRequestCookie decodes them back; a cookie with a null value reads as null.
        web.cookies = new Cookie[] {new Cookie("pick", Encoder.encodeCookie("a b;\u00e9")), new Cookie("none", null)};
        FacesContext fc = web.get("/jsp/page.faces");
        assertEquals("a b;\u00e9", JSFUtils.getRequestCookie("pick"));
        assertNull(JSFUtils.getRequestCookie("none"));
        assertNull(JSFUtils.getRequestCookie("absent"));
        assertEquals(new Locale("de"), JSFUtils.getLocale());
        assertEquals("All", JSFUtils.getBundle("com.torvevia.webutil.jsf.Strings").getString("LabelAll"));

        // The redirect is written as a script that sets parent.parent.location, and the response
        // is marked complete so JSF renders nothing after it.
        JSFUtils.redirectToUrl(fc, "/app/next.faces?a=1", 2);
        assertTrue(fc.getResponseComplete());
        assertTrue(web.body(), web.body().contains("parent.parent.location = \"/app/next.faces?a=1\";"));
        fc = web.post("/jsp/page.faces");
        // postToUrl writes a form of hidden inputs and HTML-escapes each value, so "<b>" becomes
        // "&lt;b&gt;".
        JSFUtils.postToUrl(fc, "/app/next.faces", 0, Collections.singletonMap("msg", "<b>"));
        assertTrue(fc.getResponseComplete());
        assertTrue(web.body(), web.body().contains("<input type='hidden' name=\"msg\" value=\"&lt;b&gt;\">"));

        fc = web.post("/jsp/page.faces");
        UIViewRoot old = fc.getViewRoot();
        // A new view root replaces the old one, with the .faces request mapped to the .jsp view
        // id, and render response is set so the lifecycle goes straight to rendering.
        JSFUtils.resetViewRoot(false);
        assertNotSame(old, fc.getViewRoot());
        assertEquals("/jsp/page.jsp", fc.getViewRoot().getViewId());
        assertTrue(fc.getRenderResponse());
    }
}
