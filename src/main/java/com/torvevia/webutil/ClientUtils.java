package com.torvevia.webutil;

import com.torvevia.webutil.clientaction.ActionHelper;
import com.torvevia.webutil.clientaction.ClientActionException;
import com.torvevia.webutil.clientaction.LogicUtils;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.framework.ILanguageMgr;
import com.crystaldecisions.sdk.framework.ISessionMgr;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.ISecurityInfo;
import com.crystaldecisions.sdk.occa.security.IUserInfo;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.ibm.icu.text.NumberFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.faces.context.FacesContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Contains a set of utility methods shared by client applications
 * (faces-based) and server logic.
 * 
 */
public class ClientUtils {

    /**
     * These codes build locales and map Chinese regions. Country codes are compared ignoring case.
     */
    protected static final String EN = "en";

    protected static final String ZH = "zh";

    protected static final String HK = "HK";

    protected static final String MO = "MO";

    protected static final String TW = "TW";

    protected static final String CN = "CN";

    /**
     * Only static members are provided, so no instances are created.
     */
    private ClientUtils() {

    }

    /**
     * List of supported platform languages.
     */
    private static final String LANGUAGE_CHINESE = new Locale(ZH, "")
            .getLanguage();

    private static final String LANGUAGE_ENGLISH = new Locale(EN, "")
            .getLanguage();

    private static final String LANGUAGE_FRENCH = new Locale("fr", "")
            .getLanguage();

    private static final String LANGUAGE_GERMAN = new Locale("de", "")
            .getLanguage();

    private static final String LANGUAGE_ITALIAN = new Locale("it", "")
            .getLanguage();

    private static final String LANGUAGE_JAPANESE = new Locale("ja", "")
            .getLanguage();

    private static final String LANGUAGE_KOREAN = new Locale("ko", "")
            .getLanguage();

    private static final String LANGUAGE_NETHERLAND = new Locale("nl", "")
            .getLanguage();

    private static final String LANGUAGE_PORTUGUESE = new Locale("pt", "")
            .getLanguage();

    private static final String LANGUAGE_SPANISH = new Locale("es", "")
            .getLanguage();

    private static final String LANGUAGE_SWEDISH = new Locale("sv", "")
            .getLanguage();

    /**
     * Content-sensitive dummy password. A dummy password is used to send to the
     * client so when it comes back from the client a zero-length password means
     * that there were no changes to the password.
     */
    public static final String DUMMY_PASSWORD = "********";

    /**
     * Constant for kilobytes
     */
    public static final double KBYTES = 1024.0;

    /**
     * Superuser group ID
     */
    private static final int SEC_ID_SUPERUSER = 12;

    /**
     * Checks if a given language is supported.
     * 
     * @param language
     *            the ISO language string.
     * @return true if the language is supported; otherwise, false.
     */
    public static boolean isLanguageSupported(String language) {

        // The argument must not be null. The comparison is case-sensitive, and the constants come
        // from Locale, which lowercases language codes, so "EN" is not supported while "en" is.
        if (!language.equals(LANGUAGE_CHINESE)
                && !language.equals(LANGUAGE_ENGLISH)
                && !language.equals(LANGUAGE_FRENCH)
                && !language.equals(LANGUAGE_GERMAN)
                && !language.equals(LANGUAGE_ITALIAN)
                && !language.equals(LANGUAGE_JAPANESE)
                && !language.equals(LANGUAGE_KOREAN)
                && !language.equals(LANGUAGE_NETHERLAND)
                && !language.equals(LANGUAGE_PORTUGUESE)
                && !language.equals(LANGUAGE_SPANISH)
                && !language.equals(LANGUAGE_SWEDISH)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Gets the locale from enterprise session.
     * 
     * @param request
     *            Http servlet request
     * @return request language object
     */
    public static Locale getLocale(HttpServletRequest request) {
        IEnterpriseSession es = null;
        try {
            // On SDKException the session stays null and is passed on as null, so the locale is
            // resolved without a session.
            es = ActionHelper.getEnterpriseSession(request);
        } catch (SDKException e) {
            // user may have not been logged in.
        }
        return ActionHelper.getLocale(request, es);
    }

    /**
     * Gets the ResourceBundle for the given base name and locale.
     * 
     * @param baseName
     *            The property file's base name The name does not contain the
     *            postfix such as "_en_US" or the file extension ".properties".
     * @param locale
     *            the locale
     * @return bundle the found resource bundle
     */
    static public ResourceBundle getBundle(String baseName, Locale locale) {
        // A null locale falls back to en_US. Bundle lookup still applies the usual ResourceBundle
        // fallback chain from there.
        if (locale == null) {
            // Use default locale.
            locale = new Locale(EN, "US");
        }

        return ResourceBundle.getBundle(baseName, locale);
    }

    /**
     * Retrieves a localized resource string with the given key from the given
     * ResourceBundle.
     * 
     * @param bundle
     *            Resource bundle
     * @param key
     *            String key for the string to retrieve
     * @return The string
     */
    static public String getLocalizedString(ResourceBundle bundle, String key) {
        String value = "";
        if (bundle != null) {
            value = bundle.getString(key);
            if (value == null)
                value = "";
        }
        return value;
    }

    /**
     * Retrieves a localized resource string with the given key from the given
     * ResourceBundle. with the given parameters resolved.
     * 
     * @param bundle
     *            Resource bundle
     * @param key
     *            String key for the string to retrieve
     * @param params
     *            parameter array for message format.
     * @return The string
     */
    static public String getLocalizedString(ResourceBundle bundle, String key,
            String[] params) {
        String value = getLocalizedString(bundle, key);
        // The resource text is a MessageFormat pattern: {n} takes params[n], and a single
        // apostrophe starts quoting, so a literal apostrophe must be written twice.
        MessageFormat valueFormat = new MessageFormat(value);
        value = valueFormat.format(params);
        return value;
    }

    /**
     * Decodes a cookie value: '+' becomes a space, and %XX and %uXXXX escapes
     * become the corresponding characters.
     * 
     * @param s
     *            the cookie to decode
     * @return decoded cookie
     */
    public static String decodeCookie(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '+':
                sb.append(' ');
                break;
            case '%':
                try {
                    // "%uXXXX" consumes six characters and "%XX" three, and the loop's own i++
                    // moves past the last one. For example, "a%20b+c" gives "a b c", and "%u0041"
                    // gives "A".
                    if (s.charAt(i + 1) == 'u') {
                        sb.append((char) Integer.parseInt(
                                s.substring(i + 2, i + 6), 16));
                        i += 5;
                    } else {
                        sb.append((char) Integer.parseInt(
                                s.substring(i + 1, i + 3), 16));
                        i += 2;
                    }
                } catch (NumberFormatException e) {
                    // Only malformed hex is mapped here. A '%' too close to the end of the string
                    // fails in charAt or substring with StringIndexOutOfBoundsException, which is
                    // not caught.
                    throw new IllegalArgumentException();
                } // try
                break;
            default:
                sb.append(c);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * This method converts a number of bytes into a locale-specific string
     * representation with at most three fraction digits and a unit suffix
     * (none, K, M, G, or T).
     * 
     * @param numBytes
     *            number of bytes to convert
     * @return formatted string with locale-specific separators, and appended
     *         metric prefix
     */
    public static String FormatNumberOfBytes(double numBytes, Locale locale) {
        String ret = String.valueOf(numBytes);

        int twoToTenTimes = 0;

        // The divisor is applied at most four times, so the largest unit is T. For example, 1536
        // gives 1.5 with "K", and 2^50 bytes gives 1,024 with "T". Values below 1024, including
        // negatives, are left undivided.
        for (; numBytes >= ClientUtils.KBYTES && twoToTenTimes < 4; numBytes /= ClientUtils.KBYTES, twoToTenTimes++)
            ;

        // Zero skips the locale formatter and prints "0". Every other value gets locale separators
        // and at most three fraction digits.
        if (numBytes != 0) {
            NumberFormat nf = NumberFormat.getInstance(locale);
            nf.setMaximumFractionDigits(3);
            ret = nf.format(numBytes);
        } else {
            ret = "0";
        }

        // No unit still appends a space, so 500 becomes "500 " and 0 becomes "0 ".
        switch (twoToTenTimes) {
        case 0:
            ret += " ";
            break;
        case 1:
            ret += " K";
            break;
        case 2:
            ret += " M";
            break;
        case 3:
            ret += " G";
            break;
        case 4:
            ret += " T";
            break;
        }

        return ret;
    }

    /**
     * Determines if obj has the specified right for the user associated with es
     * 
     * @param obj
     *            info object to check
     * @param es
     *            Current Enterprise Session
     * @param rightId
     *            Right ID to check
     * @param userSpecific
     *            if true, will return false if obj is owned by someone other
     *            than the user specified in es, regardless of the value for
     *            rightId
     * @return true if obj indeed has the specified right
     */
    public static boolean ObjectHasRight(IInfoObject obj,
            IEnterpriseSession es, int rightId, boolean userSpecific) {
        // A null object or an object without security information counts as having the right.
        if (null == obj) {
            return true;
        }
        ISecurityInfo secInfo = obj.getSecurityInfo();

        if (null == secInfo) {
            return true;
        }

        try {
            boolean hasRight = secInfo.checkRight(rightId);
            if (hasRight && userSpecific) {
                if (null == es) {
                    return false;
                }
                IUserInfo userInfo = es.getUserInfo();
                int userId = userInfo.getUserID();
                IProperties objProps = obj.properties();
                IProperty objProp = objProps
                        .getProperty(CePropertyID.SI_OWNERID);
                // When no owner is recorded, the right check alone decides.
                if (null == objProp) {
                    return true;
                }
                if (null == objProp.getValue()) {
                    return true;
                }

                // The owner value is expected to be an Integer. Any other type throws, and the
                // catch below turns that into false, as it does for every failure of the right
                // check.
                int ownerId = ((Integer) objProp.getValue()).intValue();
                if (ownerId == userId) {
                    return hasRight;
                } else {
                    return false;
                }
            }
            return hasRight;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Finds the info object with the given ID from the specified collection.
     * 
     * @param infoColl
     *            the collection of info objects to search.
     * @param objID
     *            the ID to find
     * @return the info object with the given ID, or null if not found.
     * 
     */
    public static IInfoObject findObjectInCollection(IInfoObjects infoColl,
            int objID) {
        if (infoColl == null) {
            return null;
        }

        Iterator itor = infoColl.iterator();
        while (itor.hasNext()) {
            IInfoObject obj = (IInfoObject) itor.next();
            if (obj != null && obj.getID() == objID) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Converts the provided number of seconds into days, rounded down.
     * 
     * @param value
     * @return the number of days.
     */
    public static int getDaysFromSeconds(int value) {
        // Integer division truncates toward zero. For example, 172799 seconds is 1 day and -59
        // seconds is 0 minutes.
        return (value / 86400);
    }

    /**
     * Converts the provided number of seconds into minutes, rounded down.
     * 
     * @param value
     * @return the number of minutes.
     */
    public static int getMinutesFromSeconds(int value) {
        return (value / 60);
    }

    /**
     * Converts the provided number of days into seconds.
     * 
     * @param value
     * @return the number of seconds.
     */
    public static int getSecondsFromDays(int value) {
        // The product overflows int above 24855 days, since 24856 * 86400 exceeds 2,147,483,647.
        return (value * 86400);
    }

    /**
     * Converts the provided number of minutes into seconds.
     * 
     * @param value
     * @return the number of seconds.
     */
    public static int getSecondsFromMinutes(int value) {
        // The product overflows int above 35791394 minutes.
        return (value * 60);
    }

    /**
     * Creates a ClientActionException with a localized string from a resource
     * bundle.
     * 
     * @param bundleName
     *            the resourceBundle name.
     * @param locale
     *            the context's locale
     * @param stringId
     *            the string resource ID
     * @param messageParams
     *            String parameters that get passed to MessageFormat.format()
     *            before throwing the exception.
     */
    static public ClientActionException createExceptionWithResourceString(
            String bundleName, Locale locale, String stringId,
            Object[] messageParams) {
        return createExceptionWithResourceString(
                getBundle(bundleName, locale), stringId, messageParams);
    }

    /**
     * Creates a ClientActionException with a localized string from a resource
     * bundle.
     * 
     * @param bundle
     *            the resourceBundle to format the string from.
     * @param stringId
     *            the string resource ID
     * @param messageParams
     *            String parameters that get passed to MessageFormat.format()
     *            before throwing the exception.
     */
    static public ClientActionException createExceptionWithResourceString(
            ResourceBundle bundle, String stringId, Object[] messageParams) {
        return createExceptionWithResourceString(MessageFormat.format(bundle
                .getString(stringId), messageParams));
    }

    /**
     * Creates a ClientActionException with the exact string.
     * 
     * @param string
     *            the exact string to use as exception message.
     */
    static public ClientActionException createExceptionWithResourceString(
            String string) {
        return new ClientActionException(string);
    }

    /**
     * Formats a string from a resource bundle.
     * 
     * @param bundle
     *            the resourceBundle to format the string from.
     * @param patternKey
     *            the string resource ID
     * @param params
     *            parameters that get passed to MessageFormat.format().
     */
    static public String formatResourceString(ResourceBundle bundle,
            String patternKey, Object[] params) {
        return MessageFormat.format(bundle.getString(patternKey), params);
    }

    /**
     * Returns a displayable message for any exception, preferring the locale-aware text of the
     * platform exception types.
     */
    public static String getLocalizedMessage(Exception e, Locale locale) {
        String errMsg;

        if (e instanceof ClientActionException) {
            ClientActionException caException = (ClientActionException) e;
            errMsg = caException.getLocalizedMessage();
        } else if (e instanceof SDKException) {
            SDKException sdkException = (SDKException) e;
            errMsg = sdkException.getMessage(locale);
        } else {
            errMsg = e.getLocalizedMessage();
        }

        // The fallback order is localized text, then the plain message, then toString(), so a null
        // is never returned.
        if (errMsg == null || errMsg.length() == 0) {
            // If we can't get a localized message, get a regular message.
            errMsg = e.getMessage();
        }
        if (errMsg == null) {
            errMsg = e.toString();
        }

        return errMsg;
    }

    /**
     * Client utility method used to redirect the client to the specified URL
     * when logic called from Java server-side causes a redirect but must work
     * for Javascript enabled (dynamic) pages.
     * 
     */
    public static void redirectToUrl(HttpServletResponse response, String url,
            int numParentFrame) throws IOException {
        PrintWriter writer = response.getWriter();
        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_OK);

        writer.write("<html>\n");
        writer.write("<head>\n");
        writer.write("<script type=\"text/javascript\">\n");
        // A count of zero or less targets the current window. For example, 2 writes
        // "parent.parent.location". The URL is escaped for a JavaScript string literal.
        if (numParentFrame <= 0) {
            writer.write("window.");
        } else {
            for (int i = 0; i < numParentFrame; i++) {
                writer.write("parent.");
            }
        }

        writer.write("location = \"" + Encoder.encodeJS(url) + "\";\n");
        writer.write("</script>\n");
        writer.write("</head>\n");
        writer.write("</html>\n");

        response.flushBuffer();
    }

    /**
     * Client utility method used to post the specified parameters to the
     * specified URL when logic called from Java server-side causes a post but
     * must work for Javascript enabled (dynamic) pages.
     * 
     */
    public static void postToUrl(HttpServletResponse response, String url,
            int numParentFrame, Map parameterMap) throws IOException {

        PrintWriter writer = response.getWriter();
        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_OK);

        writer.write("<html>\n");
        writer.write("<body>\n");
        writer.write("<form action=\"" + Encoder.encodeHTML(url)
                + "\" method='post'>\n");

        Set params = parameterMap.entrySet();
        for (Iterator iter = params.iterator(); iter.hasNext();) {
            Map.Entry param = (Map.Entry) iter.next();
            // Null values and values whose string form is empty get no hidden field, so the
            // receiver cannot tell them apart from absent parameters. Keys must be Strings, or the
            // cast throws.
            if (param.getValue() != null
                    && param.getValue().toString().length() > 0) {
                writer.write("<input type='hidden' name=\""
                        + Encoder.encodeHTML((String) param.getKey())
                        + "\" value=\""
                        + Encoder.encodeHTML(param.getValue().toString())
                        + "\">\n");
            }
        }
        writer.write("</form>\n");
        writer.write("<script type='text/javascript'>\n");

        // Force the target to be our current frame offset by numParentFrames
        if (numParentFrame > 0) {
            // With numParentFrame 1 the script reads parent.name, so the form posts into the
            // window named like that ancestor frame. With 0 or less no target is set and the
            // current frame receives the post.
            writer.write("var targetFrame = ");
            for (int i = 0; i < numParentFrame; i++) {
                writer.write("parent.");
            }
            writer.write("name; \n");
            writer.write("document.forms[0].target = targetFrame; \n");
        }

        writer.write("document.forms[0].submit();\n");

        writer.write("</script>\n");
        writer.write("</body>\n");
        writer.write("</html>\n");

        response.flushBuffer();
    }

    /**
     * A Utility method used to post the specified parameters to the specified
     * URL to a specific HTML frame when operating in server-to-server Java
     * mode.
     * 
     */
    public static void postToUrlInTarget(HttpServletResponse response,
            String url, String targetName, Map parameterMap) throws IOException {
        response.setContentType("text/html; charset=utf-8");
        PrintWriter writer = response.getWriter();
        response.setStatus(HttpServletResponse.SC_OK);

        writer.write("<html>\n");
        writer.write("<body>\n");
        writer.write("<form action=\"" + Encoder.encodeHTML(url)
                + "\" method='post' target='"
                + Encoder.encodeHTML(targetName) + "'>\n");
        Set params = parameterMap.entrySet();
        for (Iterator iter = params.iterator(); iter.hasNext();) {
            Map.Entry param = (Map.Entry) iter.next();
            // Unlike postToUrl, values here must themselves be Strings. Any other type fails the
            // cast before anything is tested.
            String paramValue = (String) param.getValue();
            if (paramValue != null && paramValue.length() > 0) {
                writer.write("<input type='hidden' name=\""
                        + Encoder.encodeHTML((String) param.getKey())
                        + "\" value=\""
                        + Encoder.encodeHTML(paramValue) + "\">\n");
            }
        }
        writer.write("</form>\n");
        writer.write("<script type='text/javascript'>\n");
        writer.write("document.forms[0].submit();\n");

        writer.write("</script>\n");
        writer.write("</body>\n");
        writer.write("</html>\n");

        response.flushBuffer();
    }

    /**
     * A Utility method used to call a parent's Javascript function when
     * operating in server-to-server Java mode.
     * 
     */
    public static void callParentJSFunction(HttpServletResponse response,
            String jsFuncName, int levelsToSearch) throws IOException {
        PrintWriter out = response.getWriter();
        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_OK);

        out.print("<html><head>");
        out.print("<script type='text/javascript'>");
        out.print("var currWin = parent;");
        out.print("var levelsToSearch = "
                + String.valueOf(levelsToSearch) + ";");
        // The search starts at parent and climbs while the function is absent, stopping at top or
        // after levelsToSearch climbs. With 2 it looks at the parent, the grandparent and the
        // great-grandparent. A negative value never reaches 0, so only top stops the climb. If the
        // function is not found, nothing is called.
        out.print("while (!currWin." + jsFuncName
                + " && currWin != top && levelsToSearch != 0) { ");
        out.print("    currWin = currWin.parent;");
        out.print("    levelsToSearch --;");
        out.print("}");
        out.print("if (currWin." + jsFuncName + ") { currWin."
                + jsFuncName + "(); }");

        out.print("</script></head>");
        out.print("<body></body>");
        out.print("</html>");

        response.flushBuffer();
    }

    /**
     * Queries an info object
     * 
     * @param infoStore
     *            the info store to query with
     * @param infoObjectID
     *            ID of the info object
     * @param properties
     *            list of well known properties to query.
     * @return the retrieved info object
     * @throws SDKException
     *             an error occurred
     */
    public static IInfoObject queryInfoObject(IInfoStore infoStore,
            int infoObjectID, String properties) throws SDKException {

        // Zero is accepted here. Only negative IDs are rejected before querying, and an empty
        // result is reported with the same exception.
        if (infoObjectID < 0) {
            throw new SDKException.InvalidObjectID(infoObjectID);
        }

        String query = "select ";
        query += properties;
        query += " from ci_appobjects, ci_systemobjects, ci_infoobjects where si_id = ";
        query += String.valueOf(infoObjectID);

        IInfoObjects infoColl = infoStore.query(query);

        if (infoColl == null || infoColl.size() <= 0) {
            throw new SDKException.InvalidObjectID(infoObjectID);
        }

        // Only the first object of the result is returned.
        return (IInfoObject) infoColl.get(0);
    }

    /**
     * Queries multiple info object
     * 
     * @param infoStore
     *            the info store to query with
     * @param infoObjectIds
     *            Collection of IDs of the info objects
     * @param properties
     *            list of well known properties to query.
     * @return the retrieved info object
     * @throws SDKException
     *             an error occurred
     */
    public static IInfoObjects queryInfoObjects(IInfoStore infoStore,
            Collection infoObjectIds, String properties) throws SDKException {
        return queryInfoObjects(infoStore, infoObjectIds, properties, "");
    }

    /**
     * Queries multiple info object
     * 
     * @param infoStore
     *            the info store to query with
     * @param infoObjectIds
     *            Collection of IDs of the info objects
     * @param properties
     *            list of well known properties to query.
     * @param additionalClause
     *            SQL clause appended after the ID list.
     * @return the retrieved info object
     * @throws SDKException
     *             an error occurred
     */
    public static IInfoObjects queryInfoObjects(IInfoStore infoStore,
            Collection infoObjectIds, String properties, String additionalClause)
            throws SDKException {

        // An empty ID collection returns null rather than an empty result, so callers must test
        // for null.
        if (infoObjectIds.size() < 1)
            return null;

        if ("".equals(properties)) {
            throw new IllegalArgumentException("properties is empty");
        }

        StringBuffer idString = new StringBuffer();
        boolean first = true;
        for (Iterator iter = infoObjectIds.iterator(); iter.hasNext();) {
            // Elements must be Integers. A negative ID throws before any query is sent.
            int id = ((Integer) iter.next()).intValue();
            if (id < 0) {
                throw new SDKException.InvalidObjectID(id);
            }
            if (first) {
                first = false;
            } else {
                idString.append(',');
            }
            idString.append(id);
        }

        String query = "select ";
        query += properties;
        // join with all the tables we need.
        query += " from ci_appobjects, ci_systemobjects, ci_infoobjects where si_id in (";
        // plug in the list of IDs
        query += idString;
        // For example, IDs [3, 7] give "si_id in (3,7) ", and any additional clause such as an
        // ordering is appended verbatim after that space.
        query += ") ";
        // additional SQL clause.
        query += additionalClause;

        return infoStore.query(query);
    }

    /**
     * Determines if the given object has specific right for the user associated
     * with the current enterprise session
     * 
     * @param rightID
     *            Right ID to check for any
     * @param obj
     *            info object to check for rightID
     * @param ownerRightID
     *            Right ID to check for only if obj is owned by the current
     *            user, equivalent of rightID
     * @return true if obj indeed has the specified right
     */
    public static boolean objectHasRight(IInfoObject obj, int rightID,
            int ownerRightID) {
        // This must run inside a JSF request. The current FacesContext is read outside any try, so
        // outside JSF this line fails before the session lookup.
        FacesContext ctx = FacesContext.getCurrentInstance();
        HttpServletRequest request = (HttpServletRequest) ctx
                .getExternalContext().getRequest();

        IEnterpriseSession enterpriseSession = null;
        try {
            enterpriseSession = ActionHelper.getEnterpriseSession(request);
        } catch (SDKException e) {
            // no session, so no rights.
            return false;
        }

        try {
            // The general right passes for any owner. The owner right only counts when the current
            // user owns the object.
            return ObjectHasRight(obj, enterpriseSession, rightID, false)
                    || ObjectHasRight(obj, enterpriseSession, ownerRightID,
                            true);
        } catch (Exception e) {
            // should never happen.
            return false;
        }
    }

    /**
     * get the InfoStore service from the specified enterprise session.
     */
    public static IInfoStore getInfoStore(IEnterpriseSession session)
            throws SDKException {
        // The service is requested by name with an empty server argument.
        return (IInfoStore) session.getService("", "InfoStore");
    }

    /**
     * The property value must be a Boolean when the property is present. An absent property or a
     * null object gives false.
     */
    static public boolean isApplicationObject(IInfoObject infoObject) {
        if (infoObject == null) {
            return false;
        }

        IProperty objProp = infoObject.properties().getProperty(
                CePropertyID.SI_APPLICATION_OBJECT);
        return (objProp != null && ((Boolean) objProp.getValue())
                .booleanValue());
    }

    static public boolean isSystemObject(IInfoObject infoObject) {
        if (infoObject == null) {
            return false;
        }

        IProperty objProp = infoObject.properties().getProperty(
                CePropertyID.SI_SYSTEM_OBJECT);
        return (objProp != null && ((Boolean) objProp.getValue())
                .booleanValue());
    }

    /**
     * Determines if the user is in the Administrators (super_acct) group
     * recursively
     * 
     * @param request
     *            HttpServletRequest object
     * @param es
     *            IEnterpriseSession currently logged on
     * @return true if logon user is in the "Administrators" group
     */

    static public boolean isLogonUserInAdministrators(
            HttpServletRequest request, IEnterpriseSession es)
            throws SDKException {
        // The InfoStore is taken before the user is read, so a failing service lookup throws
        // SDKException instead of returning false.
        IInfoStore iStore = ClientUtils.getInfoStore(es);
        int userID = -1;
        try {
            IUserInfo userInfo = es.getUserInfo();
            userID = userInfo.getUserID();
        } catch (SDKException e) {
            return false; // assume not logged on
        }
        return isInAdministrators(iStore, userID);
    }

    /**
     * Returns true if input user/group belongs to the "Administrators" group.
     * Call itself recursively to get into its parent group.
     * 
     * @param iStore
     *            InfoStore object
     * @param userID
     *            user or group ID
     * @return true if input user/group belongs to the "Administrators" user
     *         group
     * 
     */
    public static boolean isInAdministrators(IInfoStore iStore, int userID) {
        // invalid IDs and ID 1 are never treated as administrators
        if (userID <= 0 || userID == 1) {
            return false;
        }

        if (userID == SEC_ID_SUPERUSER || userID == 2) {
            // the superuser group and ID 2 count as administrators
            return true;
        } else {
            // Otherwise check whether any of its member groups is an
            // administrators group
            String query = "SELECT SI_USERGROUPS FROM CI_SYSTEMOBJECTS WHERE SI_ID=";
            // The membership lookup runs again at every level of nesting, so deep group
            // hierarchies cost one query per group visited.
            query += String.valueOf(userID);

            IInfoObjects infoColl = null;
            try {
                infoColl = iStore.query(query);
            } catch (SDKException e) {
                // input user is not good; assume this is not in the Administrators.
                return false;
            }

            if (infoColl == null || infoColl.size() < 1) {
                return false;
            }

            IInfoObject userObj = (IInfoObject) infoColl.get(0);
            if (userObj == null) {
                return false;
            }

            IProperty groupProp = userObj.properties().getProperty(
                    PropertyIDs.SI_USERGROUPS);
            if (groupProp == null) {
                return false;
            }

            IProperties groupBag = (IProperties) groupProp.getValue();
            if (groupBag == null) {
                return false;
            }

            int numGroups = ((Integer) groupBag.getProperty(
                    PropertyIDs.SI_TOTAL).getValue()).intValue();

            // Group entries are stored in the bag under the keys "1" to SI_TOTAL. Every group is
            // checked depth-first with its own query, and the first group found to be an
            // administrators group ends the search with true.
            for (long i = 1; i <= numGroups; i++) {
                int groupID = ((Integer) groupBag.getProperty(
                        String.valueOf(i)).getValue()).intValue();

                if (isInAdministrators(iStore, groupID)) {
                    return true; // If the logon user is in a sub-group that is "Administrators"
                    // return true
                } else {
                    continue;
                }
            }
            return false;
        }

    }

    /**
     * get the valid Locale string. This routines returns the closest matched
     * languageString in installed locales combination or DEFAULT "en".
     * 
     * @param currentLocale
     *            locale object
     * @return String of locale
     */
    public static String getValidLocaleString(Locale currentLocale) {

        if (currentLocale == null) {
            return "en";
        }
        String result = null;

        try {
            // get Installed Locales from current session
            ISessionMgr sessionMgr = CrystalEnterprise.getSessionMgr();
            ILanguageMgr langMgr = sessionMgr.getLanguageMgr();
            List installedLocs = langMgr.getInstalledLocales();

            // An exact language-and-country match returns at once. An installed locale with the
            // right language and no country is remembered as a fallback, and a later one of those
            // overwrites an earlier one. For example, fr_CA with installed [fr, fr_FR] gives "fr",
            // and de_DE with de_DE installed gives "de_DE".
            for (int i = 0; i < installedLocs.size(); i++) {
                Locale loc = (Locale) installedLocs.get(i);

                // check the language compatibility
                if (loc.getLanguage().equals(currentLocale.getLanguage())) {
                    if (loc.getCountry().equals(currentLocale.getCountry())) {
                        // Chinese collapses to two results. An exact match for HK, MO or TW gives
                        // "zh_TW", and any other exact zh match gives "zh_CN". zh_HK with only
                        // zh_TW installed is not an exact match, so it can only reach "zh" through
                        // an installed country-less zh.
                        if (ZH.equals(loc.getLanguage())) {

                            String strCountry = loc.getCountry();
                            if (HK.equalsIgnoreCase(strCountry)
                                    || MO.equalsIgnoreCase(strCountry)
                                    || TW.equalsIgnoreCase(strCountry)) {
                                result = "zh_TW";
                            } else {
                                result = "zh_CN";
                            }
                            return result;
                        }
                        result = loc.getLanguage();
                        if (!"".equals(loc.getCountry())) {
                            result += "_" + loc.getCountry();
                        }
                        return result;
                    } // check only language is matched.
                    else if ("".equals(loc.getCountry())) {
                        result = loc.getLanguage();
                    }
                }
            }
        } catch (SDKException e) {

        }

        // A null locale, no match at all, or an SDKException from the language manager all end in
        // "en".
        if (result == null) {
            result = "en";
        }

        return result;
    }

    /**
     * Creates a set of non-conflicting titles for objects under the specified
     * parent. Without a pattern the titles are created by appending "(#)"
     * where '#' is an index. We'll continue to increase the index until the
     * title does not conflict with an existing name used by any object under
     * the specified parent.
     * 
     * @param infostore
     *            the infoStore used to query.
     * @param oldNames
     *            an array of names to test.
     * @param parentID
     *            the parentID of the folder where the object will reside.
     * @param newNamePattern
     *            the pattern of the title, or null. {0} marks where the suffix
     *            is inserted and {1} is replaced by the original name; if the
     *            pattern has no {0}, the suffix is appended to the original
     *            name.
     * @return an array of non-conflicting titles.
     */
    static public String[] createUniqueNames(IInfoStore infostore,
            String[] oldNames, int parentID, String newNamePattern)
            throws SDKException {
        // The result array is parallel to oldNames: result[i] is the unique title for oldNames[i].
        String[] result = new String[oldNames.length];
        // get the names of all items already in the dest folder
        String whereClause = "SI_PARENTID = ";
        whereClause += parentID + " AND ";
        // sql statement needs some parantheses when have several SI_NAME
        if (oldNames.length > 1) {
            whereClause += "(";
        }
        // add SI_NAME check for each obj being copied.
        for (int i = 0; i < oldNames.length; i++) {
            if (i != 0) {
                whereClause += " OR ";
            }
            // LIKE with surrounding wildcards fetches every title that contains the name. This is
            // a superset of the possible collisions, and the exact comparison happens against the
            // map below.
            whereClause += "SI_NAME LIKE '%"
                    + LogicUtils.WrapWildCardCharsFromString(oldNames[i]) + "%'";
        }
        if (oldNames.length > 1) {
            whereClause += ")";
        }
        String queryStr = "SELECT SI_NAME FROM CI_INFOOBJECTS, CI_SYSTEMOBJECTS, CI_APPOBJECTS WHERE "
                + whereClause;
        IInfoObjects existingObjs = infostore.query(queryStr);
        // create a map of the titles of the existing objects.
        // The values don't matter.
        Map names = new HashMap();

        // Map keys are compared exactly and case-sensitively. A title that appears more than once
        // simply maps to TRUE again.
        Iterator iter = existingObjs.iterator();
        while (iter.hasNext()) {
            IInfoObject obj = (IInfoObject) iter.next();
            names.put(obj.getTitle(), Boolean.TRUE);
        }

        for (int i = 0; i < oldNames.length; i++) {
            String title = oldNames[i];
            String newName = title;
            int num = 0;
            String alternateName = null;
            if (newNamePattern != null) {
                // The first format writes the literals "{0}" and "{1}" back into the pattern, so
                // that a second format can insert the suffix and the title later; the title is
                // thus never read as pattern text (quotes and braces stay as they are). The
                // pattern "Copy{0}of {1}", for example, comes back as it is.
                alternateName = MessageFormat.format(newNamePattern, "{0}",
                        "{1}");
                // A pattern without {0} would never change on reformatting and the loop below
                // would never end, so the suffix slot is appended after the title instead.
                if (alternateName.indexOf("{0}") == -1) {
                    alternateName = "{1} {0}";
                }
                // The first time, we want the suffix equal to the emtpy string.
                num = 0;
            }
            // The unchanged title is tried first. Only a collision starts the numbering. Without a
            // pattern, "Sales" becomes "Sales(1)", then "Sales(2)". With the pattern above, the
            // first retry uses the suffix " " and gives "Copy of Sales", and the next uses " (2) "
            // and gives "Copy (2) of Sales".
            while (names.get(newName) != null) {
                num++;
                if (newNamePattern != null) {
                    String param = " ";
                    if (num > 1) {
                        param = " (" + num + ") ";
                    }
                    newName = MessageFormat.format(alternateName, param, title);
                } else {
                    newName = title + "(" + num + ")";
                }
            }
            // Each chosen name is added to the map before the next title is handled. Two equal
            // input titles therefore get different results: ["A", "A"] with "A" present gives
            // "A(1)" and "A(2)".
            result[i] = newName;
            // make sure that titles do not conflict among themselves.
            names.put(newName, Boolean.TRUE);
        }
        return result;
    }

    /*
     * Handle the stylesheet request -- serves the stylesheet when the
     * "resource" parameter is "stylesheet".
     */
    public static void handleStyleSheetRequest(HttpServletRequest request,
            HttpServletResponse response, ServletContext ctx, String cssUrl)
            throws IOException, ServletException {
        String resource = request.getParameter("resource");

        if ("stylesheet".equals(resource)) {

            // include the stylesheet through the dispatcher if possible,
            // otherwise copy it from the servlet context
            RequestDispatcher rd = request.getRequestDispatcher(cssUrl);
            // The dispatcher include is tried first. Only when no dispatcher exists is the file
            // copied from the servlet context in 4 KB chunks. A missing file writes nothing, and
            // neither does any other value of "resource".
            if (rd != null) {
                response.setContentType("text/css; charset=utf-8");
                rd.include(request, response);
            } else {
                InputStream inStream = ctx.getResourceAsStream(cssUrl);
                if (null != inStream) {
                    try {
                        byte[] buf = new byte[4096];
                        // The first read happens before the content type is set, and the type is
                        // set before the output stream is taken.
                        int count = inStream.read(buf);

                        response.setContentType("text/css; charset=utf-8");

                        OutputStream outStream = response.getOutputStream();
                        while (count != -1) {
                            outStream.write(buf, 0, count);
                            count = inStream.read(buf);
                        }

                        response.flushBuffer();
                    } finally {
                        inStream.close();
                    }
                }
            }
        }
    }

    /*
     * Handle the image request -- serves the image when the "resource"
     * parameter is "img", e.g. when requested from an img tag.
     */
    public static void handleImageRequest(HttpServletRequest request,
            HttpServletResponse response, ServletContext ctx, String imgUrl)
            throws IOException, ServletException {
        String resource = request.getParameter("resource");

        if ("img".equals(resource)) {
            handleDirectImageRequest(request, response, ctx, imgUrl);
        }
    }

    /**
     * Handle the image direct request -- serves the image at imgUrl, with the
     * content type derived from its extension.
     * 
     * It is also typically invoked by the above mentioned 'handleImageRequest'
     * method
     * 
     * @param request
     * @param response
     * @param ctx
     * @param imgUrl
     * @throws IOException
     * @throws ServletException
     */
    public static void handleDirectImageRequest(HttpServletRequest request,
            HttpServletResponse response, ServletContext ctx, String imgUrl)
            throws IOException, ServletException {
        String contentType = "image/gif";
        String lowerCaseImgUrl = imgUrl.toLowerCase();

        // The suffix is matched without the dot, and anything that is not png or jpg, including
        // "jpeg", is served as image/gif.
        if (lowerCaseImgUrl.endsWith("png")) {
            contentType = "image/png";
        }
        if (lowerCaseImgUrl.endsWith("jpg")) {
            contentType = "image/jpg";
        }

        RequestDispatcher rd = request.getRequestDispatcher(imgUrl);
        if (rd != null) {
            response.setContentType(contentType);
            rd.include(request, response);
        } else {
            InputStream inStream = ctx.getResourceAsStream(imgUrl);

            if (null != inStream) {
                try {
                    byte[] buf = new byte[4096];
                    int count = inStream.read(buf);

                    response.setContentType(contentType);

                    OutputStream outStream = response.getOutputStream();
                    while (count != -1) {
                        outStream.write(buf, 0, count);
                        count = inStream.read(buf);
                    }

                    response.flushBuffer();
                } finally {
                    inStream.close();
                }
            }
        }
    }

    /**
     * Wrapper for HttpServletRequest.getAttribute() that ensures that the
     * returned value is equivalent to Javascript null if the attribute is not
     * set. The attribute is supposed to be set by a client action.
     * 
     * @param request
     *            the HttpServletRequest object to obtain the attribute from
     * @param attributeName
     *            the name of the attribute to be obtained
     */
    public static Object getAttributeForJS(HttpServletRequest request,
            String attributeName) {
        Object attribute = request.getAttribute(attributeName);
        // An unset attribute becomes the text "null", so a page that prints it into a script gets
        // the JavaScript null literal. Set attributes are returned as they are.
        if (null == attribute)
            return "null";

        return attribute;
    }

}
