/*
 * Holds shared parameter names and fixed limits for the web layer as static final constants only,
 * with no methods or state, so any change to a value must match every place that spells that name.
 */
package com.torvevia.webutil;

public class PlatformConstants {
    /**
     * Each PARAM_ value is a case-sensitive parameter name, so renaming one breaks any caller or
     * page that still passes the old text.
     */
    public static final String PARAM_APP_NAME = "appName";
    public static final String PARAM_PRODUCT_NAME = "prodName";
    public static final String PARAM_USE_SESSION_COOKIE = "sessionCookie";
    public static final String PARAM_BACKURL = "backUrl";
    public static final String PARAM_BACKURL_PARENTS = "backUrlParents";
    public static final String PARAM_BACKCONTEXT = "backContext";
    public static final String PARAM_CMS_VISIBLE = "cmsVisible";
    public static final String PARAM_AUTHENTICATION_VISIBLE = "authenticationVisible";
    public static final String PARAM_CMS_DEFAULT = "cms";
    public static final String PARAM_USERNAME_EDITABLE = "usernameEditable";
    public static final String PARAM_USERNAME_DEFAULT = "username";
    public static final String PARAM_AUTHENTICATION_DEFAULT = "authType";
    public static final String PARAM_SSO_ENABLED = "sso";
    public static final String PARAM_SITEMINDER_AUTHENTICATION = "smAuth";
    public static final String PARAM_SITEMINDER_ENABLED = "sm";
    public static final String PARAM_PERSISTENT_COOKIES = "persistCookies";
    public static final String PARAM_LOGON_TOKEN_ENABLED = "useLogonToken";
    public static final String PARAM_CONTEXT_PATH = "contextPath";
    public static final String PARAM_FAILED_OBJNAME = "failedObjName";
    public static final String PARAM_FAILED_OBJREASON = "failedObjReason";
    public static final String PARAM_CMS_DISABLED = "cmsDisabled";
    public static final String PARAM_ERROR_MESSAGE = "message";
    public static final String PARAM_COMMAND = "command";
    /**
     * SSO/Siteminder logout parameter
     */
    public static final String PARAM_EXPLICIT_LOGOFF = "explicitLogoff";
    /**
     * SSO/Siteminder logout parameter
     */
    public static final String PARAM_ISEXTERNAL_LOGOFF = "isExternalLogoff";
    /**
     * parameter to force session creation at login time. 
     */
    public static final String PARAM_CREATESESSION = "createSession";
    public static final String PARAM_SAP_SSO_PRIMARY = "sapSSOPrimary";
    
    /**
     * an object's title's maximum length
     */
    public static final int MAX_INFOOBJECT_TITLE_LENGTH = 255;
    
    /**
     * an object's description's maximum length
     */
    public static final int MAX_INFOOBJECT_DESCRIPTION_LENGTH = 1024;
    
    /**
     * an object's keywords' maximum length
     */
    public static final int MAX_INFOOBJECT_KEYWORDS_LENGTH = 255;
    
    /**
     * the cache control max age
     */
    public static final int CACHE_CONTROL_MAX_AGE = 60 * 60;

    public static final String WEB_SESSION_TIMEOUT_PARAM = "cafWebSesInit";
    /**
     * Same text as PlatformFilterBase's own prefix, whose init gathers every init parameter
     * starting with excludeUrl into the excluded set; isExcludedUrl then skips any request URI
     * containing one of those values, so excludeUrl1 set to /images matches /app/images/a.png.
     */
    public static final String WEB_SESSION_FILTER_EXCLUDE_URL_PARAM_PREFIX = "excludeUrl";
    /**
     * Same text as the appKind request parameter that ApplicationUtils reads literally to build
     * the appKind plus ses cookie name; changing this constant does not change that lookup.
     */
    public static final String WEB_SESSION_FILTER_INCLUDE_APPKIND_PARAM_PREFIX = "appKind";
}
