package com.torvevia.webutil.jsf.model;

import com.torvevia.webutil.ClientUtils;
import com.torvevia.webutil.ValidatedRequestData;
import com.torvevia.webutil.clientaction.ActionHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.security.IUserInfo;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Base class for page beans. 
 * It provides methods to return the:
 *   Locale
 *   Product Locale
 *   Preferred viewing locale
 *   Just the bundle for string lookups
 *   String from the bundle
*/
public abstract class BasicPageBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Override to provide the app specific bundle name
     * @return app specific bundle name
     */
    protected abstract String getResourceBundleName();

    /**
     * Handles an exception thrown while initializing the bean
     * @param e Exception
     */
    protected abstract void handleInitException(Exception e);

    private Locale locale;
    private Locale productLocale;
    private Locale preferredViewingLocale;
    private TimeZone timeZone;
    /**
     * Transient, so it is not serialized; getBundle reloads it when it is null after
     * deserialization.
     */
    private transient ResourceBundle bundle;

    protected ValidatedRequestData validatedRequestData;

    /**
     * Return the product locale
     *  
     * @return Locale product locale
     */
    public Locale getProductLocale() {
        // Lazily filled from the current Faces request when initBean has not set it already.
        if (null == productLocale) {
            productLocale = getProductLocale(getRequest());
        }
        return productLocale;
    }

    /**
     * Return preferred viewing locale
     * 
     * @return preferredViewingLocale
     */
    public Locale getPreferredViewingLocale() {
        if (null == preferredViewingLocale) {
            preferredViewingLocale = getPreferredViewingLocale(getRequest());
        }
        return preferredViewingLocale;
    }

    /**
     * Key that selects the product-locale branch in findLocale, and is the only one that gets
     * narrowed to an installed locale.
     */
    private static final String ProductLocale = "PLOC";

    /**
     * Return the product locale
     * 
     * @param request HttpServletRequest
     * @return Locale product locale
     */
    protected Locale getProductLocale(HttpServletRequest request) {
        return findLocale(request, ProductLocale);
    }

    private static final String PreferredViewingLocale = "PVL";

    /**
     * Return preferred viewing locale
     * 
     * @param request HttpServletRequest
     * @return preferredViewingLocale
     */
    protected Locale getPreferredViewingLocale(HttpServletRequest request) {
        return findLocale(request, PreferredViewingLocale);
    }

    /**
     * Find either preferred viewing locale or product locale based on the localeName passed (PVL) or (PLOC)
     * 
     * @param request
     * @param localeName
     * @return Locale
     */
    private Locale findLocale(HttpServletRequest request, String localeName) {
        // Fallback order: the session user's setting, then the request locale, then en_US. An
        // SDKException counts the same as "no user setting".
        Locale loc = null;
        IEnterpriseSession es = null;
        try {
            es = getEnterpriseSession(request);
            if (es != null) {
                IUserInfo userInfo = es.getUserInfo();
                if (userInfo != null) {
                    if (PreferredViewingLocale.equals(localeName)) {
                        loc = userInfo.getPreferredViewingLocale();
                    } else { // product locale
                        // The user's locale is used as the product locale only when the user has
                        // not kept the default locale.
                        if (!userInfo.isUserDefaultLocale()) {
                            loc = userInfo.getLocale();                            
                        }
                    }
                }
            }
        } catch (SDKException e) {
            loc = null;
        }

        if (loc == null) {
            loc = request.getLocale();
            if (loc == null) {
                loc = new Locale("en", "US");
            }
        }
        
       // Only the product locale is mapped to an installed locale; the preferred viewing locale is
       // returned as found.
       if(ProductLocale.equals(localeName)){
            return ActionHelper.getEffectiveInstalledLocale(loc);
        }
        return loc;
    }

    /**
     * Return the locale for the input request
     * 
     * @return locale for the input request
     */
    public Locale getLocale() {
        // Resolved through ActionHelper.getLocale, whereas initBean uses ClientUtils.getLocale.
        // The cached value therefore depends on which one ran first. On an SDKException en_US is
        // cached for the bean's lifetime.
        if (null == locale) {
            try {
                locale =
                    ActionHelper.getLocale(
                        getRequest(),
                        ActionHelper.getEnterpriseSession(getRequest()));
            } catch (SDKException e) {
                locale = new Locale("en", "US");
            }
        }
        return locale;
    }
    
    public TimeZone getTimeZone() {
        if (timeZone == null) {
            try {
                // On an SDKException the JVM default time zone is cached, and the session is never
                // asked again for this bean.
                timeZone = ActionHelper.getTimeZone(getEnterpriseSession(getRequest()));
            } catch (SDKException e) {
                timeZone = TimeZone.getDefault();
            }
        }
        return timeZone;
    }
    
    /**
     * Return the IEnterpriseSession for the input request
     * 
     * @param request HttpServletRequest
     * @return IEnterpriseSession
     * @throws SDKException
     */
    protected IEnterpriseSession getEnterpriseSession(HttpServletRequest request)
        throws SDKException {
        // Overridable hook used by findLocale and getTimeZone. getLocale calls ActionHelper
        // directly and bypasses it.
        return ActionHelper.getEnterpriseSession(request);
    }

    /**
     * Returns the resource bundle for the product locale
     * 
     * @return the resource bundle for the product locale
     */
    public ResourceBundle getBundle() {

        // Reloads whenever the product locale no longer matches the cached bundle's locale.
        if (null == bundle || !getProductLocale().equals(bundle.getLocale())) {
            bundle = ClientUtils.getBundle(getResourceBundleName(), getProductLocale());
        }
        return bundle;
    }

    /**
     * Returns the string from the resource bundle for the given key,
     * or ???key??? if the key is missing
     *  
     * @return the string from the resource bundle for the given key
     */
    public String getResourceString(String key) {
        try {
            return getBundle().getString(key);
        } catch (MissingResourceException e) {
            // A missing key shows up on the page as "???key???" instead of throwing.
            return ("???" + key + "???");
        }
    }

    /**
     * Returns a formatted string for the resource key passed in via the patternKey and
     * the object array passed in via params
     * 
     * @return a formatted string 
     */
    public String formatResourceString(String patternKey, Object[] params) {
        String pattern = getResourceString(patternKey);
        // Example: the pattern "{0} of {1}" with params {3, 10} gives "3 of 10". A missing key
        // yields a pattern with no placeholders, which comes back unchanged.
        return MessageFormat.format(pattern, params);
    }
    
    protected ValidatedQueryString vqs; 

    /**
     * This method initializes a ValidatedQueryString. Returns null by default.
     * 
     * @param request HttpServletRequest
     * @return ValidatedQueryString
     */
    protected ValidatedQueryString initValidatedQueryString(HttpServletRequest request)  {
        // Subclasses override this to build a ValidatedQueryString; by default
        // getValidatedQueryString returns null.
        return null;
    }

    protected ValidatedRequestData initValidatedRequestData(HttpServletRequest request)  {
        return new ValidatedRequestData(request);
    }

    public final ValidatedRequestData getValidatedRequestData() {
        return validatedRequestData;
    }
    
    public ValidatedQueryString getValidatedQueryString() {
        return vqs;
    }

    /**
     * Gets a validated query string
     *
     * @return A validated query string
     */
    public String getSafeQueryString() {
        // Valid only after initBean has set validatedRequestData.
        return validatedRequestData.getValidQueryString();
    }

    /**
     * Gets called to initialize this bean
     * 
     * @param request HttpServletRequest
     * 
     */
    public void init(HttpServletRequest request) {
        // Any exception from initBean goes to handleInitException and is not rethrown.
        try {
            initBean(request);
        } catch (Exception e) {
            handleInitException(e);
        }
    }

    /**
     * This method gets called to initialize this bean
     *   -- if you plan to override this method,
     *      add a call to the superclass implementation FIRST
     *      
     * @param request HttpServletRequest
     * @throws Exception
     */ 
    protected void initBean(HttpServletRequest request) throws Exception {
        // Fills the caches eagerly and overwrites any values already loaded lazily. Subclasses
        // call this first so these fields are ready for their own setup.
        locale = ClientUtils.getLocale(request);
        productLocale = getProductLocale(request);
        preferredViewingLocale = getPreferredViewingLocale(request);
        vqs = initValidatedQueryString(request);
        validatedRequestData = initValidatedRequestData(request);
    }

    /**
     * Render String in Error style
     */
    public static void createErrorMessage(String theText) {
        // Null or empty text adds nothing; otherwise the message is global, with a null client id.
        if (theText != null && !theText.equals("")) {
            FacesContext.getCurrentInstance().addMessage(
                null,
                new FacesMessage(FacesMessage.SEVERITY_ERROR, theText, ""));
        }
    }

    /**
     * Render String in Fatal style
     */
    public static void createFatalMessage(String theText) {
        if (theText != null && !theText.equals("")) {
            FacesContext.getCurrentInstance().addMessage(
                null,
                new FacesMessage(FacesMessage.SEVERITY_FATAL, theText, ""));
        }
    }

    /**
     * Render String in Warn style
     */
    public static void createWarningMessage(String theText) {
        if (theText != null && !theText.equals("")) {
            FacesContext.getCurrentInstance().addMessage(
                null,
                new FacesMessage(FacesMessage.SEVERITY_WARN, theText, ""));
        }
    }

    /**
     * Render String in Info style
     */
    public static void createInfoMessage(String theText) {
        if (theText != null && !theText.equals("")) {
            FacesContext.getCurrentInstance().addMessage(
                null,
                new FacesMessage(FacesMessage.SEVERITY_INFO, theText, ""));
        }
    }

    /**
     * Return the HttpServletRequest
     * 
     * @return HttpServletRequest
     */
    public static HttpServletRequest getRequest() {
        // Needs an active FacesContext and assumes a servlet request underneath.
        return (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
    }    
}
