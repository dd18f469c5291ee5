package com.torvevia.webutil.clientaction;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.sdk.plugin.desktop.clientaction.IClientActionCore;
import com.torvevia.sdk.plugin.desktop.clientactionusage.IClientActionUsage;
import com.torvevia.webutil.ClientUtils;
import com.torvevia.webutil.Encoder;
import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.security.IUserInfo;
import com.crystaldecisions.sdk.occamgr.internal.IDisposable;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** 
 * A collection of utility functions for the actions framework.
 *  
 */
public class ActionHelper {

    public static final String SESSION_PARAM = "ses";
    public static final String APP_KIND_PARAM = "appKind";
    public static final String APP_SERVICE_URL_PARAM = "service";
    public static final String TEMPOBJID_PARAM = "deltaId";
    public static final String LOCALE_PARAM = "loc";
    public static final String PVL_PARAM = "pvl";
    public static final String ACTION_ID_PARAM = "actId";
    public static final String CONTAINER_ID_PARAM = "containerId";
    public static final String CONTAINER_ID = "containerId";
    public static final String NEWINFOOBJECT_KIND_PARAM = "newObjKind";
    public static final String CONTEXT_PARAM = "ctx";
    public static final String OBJID_PARAM = "objIds";
    public static final String APP_CONTEXT_DATA = "appCtxData";
    public static final String ERR_MSG_PARAM = "errMsg";
    public static final String ERR_STACK_PARAM = "errStack";
    public static final String TIMESTAMP_PARAM = "ts";
    public static final String CMD_PARAM = "cmd";

    public static final String NEWINFOOBJECT_DELTA_PARAM = "newObjDelta";

    public static final String ERROR_SERVICE = "error";
    public static final String TIMEOUT_SERVICE = "timeout";
    public static final String SKINNING_SERVICE = "skinning";
    public static final String STYLESHEET_RESOURCE = "stylesheet";
    public static final String IMAGE_RESOURCE = "img";
    public static final String BRANDING_SERVICE = "branding";

    protected static final Integer WEB_REQUEST_PARAMETERS = PropertyIDs.SI_WEB_REQUEST_PARAMETERS;

    protected static final String ENT_SESSION_KEY = "ENT_SESSION";
    protected static final String SER_SESSION_KEY = "SER_SESSION";

    protected static final String PLACEHOLDER_MARKER = "$";
    protected static final String LIST_SEPARATOR = ",";

    public static final String ACTIONSET_SHOW_SINGLE_ACTION_PARAM = "showSingleChildAction";
    public static final String ACTIONSET_INIT_ACTION_ID_PARAM = "initChildActionId";

    private static final ILogger LOG = LoggerManager.getLogger(ActionHelper.class);
    public static final String USER_PREF_PARAM = "pref";

    public static final List ACTION_PARAMETERS = Collections.unmodifiableList(Arrays.asList(new String[] { SESSION_PARAM, OBJID_PARAM, CONTEXT_PARAM, APP_KIND_PARAM, TEMPOBJID_PARAM, APP_SERVICE_URL_PARAM, ACTION_ID_PARAM, LOCALE_PARAM, PVL_PARAM, APP_CONTEXT_DATA, CONTAINER_ID_PARAM, USER_PREF_PARAM, NEWINFOOBJECT_KIND_PARAM }));

    public static final String TEMPOBJ_PROPS = " SI_NAME, SI_CUID, SI_ID, SI_ACTION_SEQUENCE_PARAMETERS, SI_CUID2DELTA_MAP, SI_MODELCUID_SET, SI_WEB_REQUEST_PARAMETERS ";

    private static final String RESOURCE_BUNDLE = "com.torvevia.webutil.shared.WebUtilResources";

    public static final class CONTEXT_TYPES {
        private String name;

        private CONTEXT_TYPES(String name) {
            this.name = name;
        }

        public static final CONTEXT_TYPES standalone = new CONTEXT_TYPES("standalone");
        public static final CONTEXT_TYPES singlepage = new CONTEXT_TYPES("singlepage");
        public static final CONTEXT_TYPES multipage = new CONTEXT_TYPES("multipage");

        public String toString() {
            return name;
        }

        public boolean equals(Object obj) {
            if (obj instanceof CONTEXT_TYPES) {
                return name.equals(((CONTEXT_TYPES) obj).name);
            }
            return false;
        }

        public static final String[] ALL_CONTEXT_TYPES = {
            CONTEXT_TYPES.standalone.toString(),
            CONTEXT_TYPES.singlepage.toString(),
            CONTEXT_TYPES.multipage.toString() };
    }

    public static final String OBJ_QUERY = "OBJ.QUERY";
    public static final String GEN_QUERY = "GEN.QUERY";
    public static final String NEW_QUERY = "NEW.QUERY";

    /**
	 * Returns the Enterprise session for the current web request. Creates an
	 * Enterprise session if one doesn't already exist.
	 * 
	 * @param request
	 *            The current web request.
	 * @return The current Enterprise session.
	 */
    public static IEnterpriseSession getEnterpriseSession(HttpServletRequest request) throws SDKException {

        return ActionHelper.getEnterpriseSession(request, true);
    }

    /**
	 * Returns the Enterprise session for the current web request.
	 * 
	 * @param request
	 *            The current web request.
	 * @param create
	 *            true if an Enterprise session should be created in case one
	 *            doesn't exist, false if null should be returned when no
	 *            Enterprise session exists.
	 * @return The current Enterprise session or null if none exists.
	 */
    public static IEnterpriseSession getEnterpriseSession(HttpServletRequest request, boolean create) throws SDKException {

        Cookie sessionCookie = ActionHelper.getSessionCookie(request);
        IEnterpriseSession entSession = null;
        String serializedSession = null;
        
        if (sessionCookie == null) {
        	serializedSession = request.getParameter(SESSION_PARAM);
        } else {
        	serializedSession = Encoder.decodeCookie(sessionCookie.getValue());
        }
        
        HttpSession session = request.getSession();
        String sessionKey = request.getParameter(ActionHelper.APP_KIND_PARAM);
        String savedSerializedSession = (String) session.getAttribute(sessionKey + ActionHelper.SER_SESSION_KEY);
        
        if (null != serializedSession && serializedSession.equals(savedSerializedSession)) {
        	entSession = (IEnterpriseSession) session.getAttribute(sessionKey + ActionHelper.ENT_SESSION_KEY);
            if (((IDisposable) entSession).isDisposed()) {
            	// Enterprise session was disposed. remove it.
            	entSession = null;
            	if ( ! create ) {
            		session.removeAttribute(sessionKey + ActionHelper.SER_SESSION_KEY);
            		session.removeAttribute(sessionKey + ActionHelper.ENT_SESSION_KEY);
            	}
            }
        }

        if (create && entSession == null) {
        	entSession = CrystalEnterprise.getSessionMgr().getSession(serializedSession);
        	session.setAttribute(sessionKey + ActionHelper.SER_SESSION_KEY,serializedSession);
        	session.setAttribute(sessionKey + ActionHelper.ENT_SESSION_KEY,entSession);
        }

        return entSession;
    }

    /**
	 * Stores the current Enterprise session for the current web request.
	 * 
	 * @param request
	 *            The current web request.
	 * @param serializedSession
	 *            The serialized Enterprise session.
	 * @param entSession
	 *            The Enterprise session.
	 */
    public static void setEnterpriseSession(HttpServletRequest request, String serializedSession, IEnterpriseSession entSession) {

        HttpSession session = request.getSession();
        // The session attributes are keyed by the application kind
        String sessionKey = request.getParameter(ActionHelper.APP_KIND_PARAM);
        session.setAttribute(sessionKey + ActionHelper.SER_SESSION_KEY, serializedSession);
        session.setAttribute(sessionKey + ActionHelper.ENT_SESSION_KEY, entSession);
    }

    /**
	 * Helper function to return a parameter as a string. This looks first in
	 * the current request and if no value is found, it looks for a stored
	 * request parameter in the given InfoObject.
	 * 
	 * @param request
	 *            The current web request.
	 * @param tempObj
	 *            An InfoObject that can persist request parameters across
	 *            multiple requests.
	 * @param paramName
	 *            The name of the parameter.
	 * @return A parameter value.
	 */
    public static String getParameter(HttpServletRequest request, IInfoObject tempObj, String paramName) {
        String[] paramArr = ActionHelper.getParameters(request, tempObj, paramName);
        if (paramArr != null && paramArr.length > 0) {
            return paramArr[0];
        }

        return null;
    }

    /**
	 * Helper function to return the values for a parameter. This looks first in
	 * the current request and if no values are found, it looks for stored
	 * request parameters in the given InfoObject.
	 * 
	 * @param request
	 *            The current web request.
	 * @param tempObj
	 *            An InfoObject that can persist request parameters across
	 *            multiple requests.
	 * @param paramName
	 *            The name of the parameter.
	 * @return A string array containing the parameter values.
	 */
    public static String[] getParameters(HttpServletRequest request, IInfoObject tempObj, String paramName) {
        String[] value = request.getParameterValues(paramName);
        if (value == null && tempObj != null) {
            // check if parameters are stored on the object
            IProperty prop = tempObj.properties().getProperty(ActionHelper.WEB_REQUEST_PARAMETERS);
            if (prop != null) {
                IProperties requestProps = (IProperties) prop.getValue();
                prop = requestProps.getProperty(paramName);
                if (prop != null) {
                    if (prop.isContainer()) {
                        IProperties paramProps = (IProperties) prop.getValue();
                        prop = paramProps.getProperty(PropertyIDs.SI_TOTAL);
                        if (prop != null) {
                            int total = ((Integer) prop.getValue()).intValue();
                            value = new String[total];
                            for (int i = 0; i < total; i++) {
                                // stored values are numbered from 1 to total
                                value[i] = (String) paramProps.getProperty("" + (i + 1)).getValue();
                            }
                        }
                    }
                    else {
                        value = new String[1];
                        value[0] = (String) prop.getValue();
                    }
                }
            }
        }

        return value;
    }

    /**
	 * Copies all the parameters from the given request to the InfoObject so
	 * they are preserved in between requests.
	 * 
	 * @param request
	 *            The HttpServletRequest that contains the parameters that need
	 *            to be preserved.
	 * @param iStore
	 *            The store used to query the InfoObject.
	 * @param obj
	 *            The InfoObject which will preserve the request parameters.
	 */
    public static void copyRequestParamsToObject(HttpServletRequest request, IInfoStore iStore, IInfoObject obj) {
        IProperty prop = null;

        prop = obj.properties().getProperty(ActionHelper.WEB_REQUEST_PARAMETERS);
        if (prop == null) {
            IProperties props = iStore.newPropertyCollection();
            prop = obj.properties().add(ActionHelper.WEB_REQUEST_PARAMETERS, props, 0x08000000);
        }

        IProperties requestProps = (IProperties) prop.getValue();
        requestProps.clear();

        Map requestMap = request.getParameterMap();
        IProperties props;
        Iterator mapItr = requestMap.entrySet().iterator();
        while (mapItr.hasNext()) {
            Map.Entry entry = (Map.Entry) mapItr.next();
            String[] entryArr = (String[]) entry.getValue();
            if (entryArr.length == 1) {
                requestProps.add(entry.getKey(), entryArr[0], 0);
            }
            else {
                props = iStore.newPropertyCollection();
                props.add(PropertyIDs.SI_TOTAL, new Integer(entryArr.length), 0);
                for (int i = 0; i < entryArr.length; i++) {
                    // values are numbered from 1 to total
                    props.add((i + 1) + "", entryArr[i], 0);
                }

                requestProps.add(entry.getKey(), props, 0x08000000);
            }
        }
    }

    /**
	 * Adds a request parameter to the InfoObject so that it is preserved across
	 * multiple requests.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @param value
	 *            The value of the parameter.
	 * @param iStore
	 *            The store used to query the InfoObject.
	 * @param obj
	 *            The InfoObject which will preserve the request parameter.
	 * @return true if the parameter was successfully added, false if the
	 *         parameter is a reserved action parameter.
	 */
    public static boolean addRequestParam(String name, String value, IInfoStore iStore, IInfoObject obj) {
        if ( ! SESSION_PARAM.equals(name) && ! APP_KIND_PARAM.equals(name) && ! APP_SERVICE_URL_PARAM.equals(name) && ! TEMPOBJID_PARAM.equals(name) && ! LOCALE_PARAM.equals(name) && ! PVL_PARAM.equals(name) && ! ACTION_ID_PARAM.equals(name) && ! CONTEXT_PARAM.equals(name) && ! OBJID_PARAM.equals(name) && ! APP_CONTEXT_DATA.equals(name) && ! TIMESTAMP_PARAM.equals(name) && ! CMD_PARAM.equals(name) && ! CONTAINER_ID_PARAM.equals(name) && ! USER_PREF_PARAM.equals(name) ) {

            IProperty prop = obj.properties().getProperty(ActionHelper.WEB_REQUEST_PARAMETERS);
            if (prop == null) {
                IProperties props = iStore.newPropertyCollection();
                prop = obj.properties().add(ActionHelper.WEB_REQUEST_PARAMETERS, props, 0x08000000);
            }

            IProperties requestProps = (IProperties) prop.getValue();
            requestProps.add(name, value, 0);
            return true;
        }
        return false;
    }

    /**
	 * Returns a collection of InfoObjects that represent actions.
	 * 
	 * @param iStore
	 *            The store used to query the actions.
	 * @param appKind
	 *            The application attached to the actions.
	 * @param type
	 *            The type of actions to be returned (single/multi).
	 * @return A list of action objects.
	 */
    public List getActionsByType(IInfoStore iStore, String appKind, String type) {
        String qry = null;
        IInfoObjects actions = null;
        List actionList = new ArrayList();

        try {
            qry = "SELECT * FROM CI_APPOBJECTS WHERE children(\"SI_NAME='Application-Action'\", \"SI_KIND='" + LogicUtils.QuoteObjectProp(appKind) + "'\") AND SI_APPLIED_PROPERTIES.SI_ACTION_TYPE='" + LogicUtils.QuoteObjectProp(type) + "'";
            actions = iStore.query(qry);
            for (int i = 0; i < actions.size(); i++) {
                actionList.add(actions.get(i));
            }
        }
        catch (SDKException e) {}
        return actionList;
    }

    /**
	 * Returns a collection of InfoObjects that represent actions.
	 * 
	 * @param obj
	 *            The InfoObject the actions are associated with.
	 * @param iStore
	 *            The store used to query the actions.
	 * @param appKind
	 *            The application attached to the actions.
	 * @return A list of action objects.
	 */
    public List getActionsForObject(IInfoObject obj, IInfoStore iStore, String appKind) {
        String qry = null;
        IInfoObjects actions = null;
        List actionList = new ArrayList();

        try {
            qry = "SELECT * FROM CI_APPOBJECTS WHERE children(\"SI_NAME='Application-Action'\", \"SI_KIND='" + appKind + "'\") AND children(\"SI_NAME='Plugin-Action'\", \"SI_NAME='" + obj.getProgID() + "'\")";
            actions = iStore.query(qry);
            for (int i = 0; i < actions.size(); i++) {
                actionList.add(actions.get(i));
            }
        }
        catch (SDKException e) {}
        return actionList;
    }

    /**
	 * Returns a collection of InfoObjects that represent actions for a
	 * collection of InfoObjects.
	 * 
	 * @param objs
	 *            The InfoObjects the actions are associated with.
	 * @param iStore
	 *            The store used to query the actions.
	 * @param appKind
	 *            The application attached to the actions.
	 * @return A map containing for each ID in the object set, a list of action
	 *         objects.
	 */
    public Map getActionsForCollection(IInfoObjects objs, IInfoStore iStore, String appKind) {
        String qry = null;
        IInfoObjects actionsAndPlugins = null;
        Map actionMap = new HashMap();

        try {
            qry = "SELECT * FROM CI_APPOBJECTS, CI_SYSTEMOBJECTS WHERE "
                + "children(\"SI_NAME='Application-Action'\", \"SI_KIND='" + appKind + "'\") OR " + "(SI_PARENTID = 27 AND NOT SI_PROGID = 'CrystalEnterprise.PluginAction')";
            actionsAndPlugins = iStore.query(qry);
            Map idMap = new HashMap();
            for (int j = 0; j < actionsAndPlugins.size(); j++) {
                IInfoObject o = (IInfoObject) actionsAndPlugins.get(j);
                idMap.put(new Integer(o.getID()), o);
            }
            for (int i = 0; i < objs.size(); i++) {
                IInfoObject obj = (IInfoObject) objs.get(i);

                // get the plugin's actions
                IProperties pluginActions = null;
                for (int j = 0; j < actionsAndPlugins.size(); j++) {
                    IInfoObject plugin = (IInfoObject) actionsAndPlugins.get(j);
                    if (plugin.getProgID().equals(obj.getProgID())
                            ) {

                        if (plugin.properties().getProperty(PropertyIDs.SI_PLUGIN_ACTIONS) != null) {
                            pluginActions = (IProperties) plugin.properties().getProperty(PropertyIDs.SI_PLUGIN_ACTIONS).getValue();
                        }
                        break;
                    }
                }

                List actions = new ArrayList();
                for (int j = 1; j < pluginActions.size(); j++) {
                    Integer actionId = (Integer) pluginActions.getProperty("" + j).getValue();
                    IInfoObject action = (IInfoObject) idMap.get(actionId);

                    // it may be possible that the action attached to this
                    // plugin has a kind other than 'appKind'
                    if (action != null) {
                        actions.add(action);
                    }
                }

                actionMap.put(new Integer(obj.getID()), actions);
            }

        }
        catch (SDKException e) {}
        return actionMap;
    }

    /**
	 * Returns a Map from the ID of each action in the given list to its
	 * context path followed by its URL. The first entry for an ID wins.
	 * 
	 * @param infoStore
	 *            The store of the actions.
	 * @param actionDataList
	 *            The list of action data.
	 * @return A Map from action ID to action URL.
	 */
    public static Map getFirstInChainActionUrls(IInfoStore infoStore, List actionDataList) throws SDKException {
    	
        Map urlMap = new HashMap();
        
        IActionData rootActionData = null;
        
        for (int i = 0; i < actionDataList.size(); i++) {
        	rootActionData=(IActionData) actionDataList.get(i);
        if (! urlMap.containsKey(new Integer(rootActionData.getID()))) {
                    urlMap.put(new Integer(rootActionData.getID()), rootActionData.getContextPath()+ rootActionData.getUrl());
        }
        }
        return urlMap;
    }

    /**
	 * Generic utility function to substitute properties of an InfoObject into a
	 * URL. Any property name enclosed in '$' in the url will be replaced by the
	 * value corresponding to this property in the InfoObject. For example
	 * "/$SI_KIND$/$SI_NAME$" will have both placeholders replaced by the values
	 * of SI_KIND and SI_NAME.
	 * 
	 * @param url
	 *            The URL that needs to be substituted.
	 * @param obj
	 *            The InfoObject containing properties that will substituted in
	 *            the url.
	 * @return The final url.
	 */
    public static String substituteUrlParams(String url, IInfoObject obj) {
        String finalUrl = url;
        if (obj != null) {

            // empty tokens are kept, so a placeholder at the start or next to another counts
            Iterator tokenizer = Arrays.asList(url.split(Pattern.quote(PLACEHOLDER_MARKER), -1)).iterator();
            int i = 1;
            while (tokenizer.hasNext()) {
                String token = (String) tokenizer.next();
                if (i % 2 == 0) { // every second token is enclosed with '$'
                    IProperty prop = obj.properties().getProperty(token);
                    if (prop != null) {
                        Object value = prop.getValue();
                        if (value != null) {
                            finalUrl = finalUrl.replace(PLACEHOLDER_MARKER + token + PLACEHOLDER_MARKER, value.toString());
                        }
                    }
                }
                i++;

            }
        }

        return finalUrl;
    }

    /**
	 * Returns the user's time zone preference, or the default time zone if no
	 * preference has been specified
	 * 
	 * @param es
	 *            The Enterprise session of the user
	 * @return The time zone that fits with the user's preferences or the default
	 *         time zone of the JVM if the session fails
	 */

    public static TimeZone getTimeZone(IEnterpriseSession es) {
        IUserInfo userInfo;
        try {
       		userInfo = es.getUserInfo();
       	} catch (SDKException e) {
       		userInfo = null;
       	}

    	if(null != userInfo) {
        	try {
       			return userInfo.getTimeZone();
       		} catch (SDKException e) {
       			//leave it, let the default work.
       		}
    	}

        // User did not specify a time zone or an error occurred querying
        // it, return default
        return TimeZone.getDefault();
    }

    /**
	 * Returns the locale based on a string representation
	 * 
	 * @param locStr
	 *            string representation of locale
	 * 
	 * @return Either, if a valid locale string was passed in, the appropriate
	 *          locale or else a locale representing none of the country, region
	 *          or variant.
	 */
    public static Locale getLocaleFromString(String locStr) {
        String language = "";
        String country = "";
        String variant = "";
        StringTokenizer strTok = new StringTokenizer(locStr, "_");
        if (strTok.hasMoreTokens()) {
            language = strTok.nextToken();
        }
        if (strTok.hasMoreTokens()) {
            country = strTok.nextToken();
        }
        if (strTok.hasMoreTokens()) {
            variant = strTok.nextToken();
        }
        return new Locale(language, country, variant);
    }

    /**
	 * Returns the locale of the user based on the given enterprise session and
	 * the request object in case there is no enterprise session.
	 * 
	 * @param request
	 *            The HttpServletRequest object representing the current request
	 * @param es
	 *            The Enterprise session of the current user
	 * @return The locale of the user
	 */
    public static Locale getLocale(HttpServletRequest request, IEnterpriseSession es) {
        Object validatedParameter = new ClientActionValidatedData(request).get(LOCALE_PARAM);
        if ((validatedParameter != null) && !"".equals(validatedParameter.toString())) {
            return getLocaleFromString(validatedParameter.toString());
        }

        Locale locale = null; // default
        if (es != null) {
        	IUserInfo userInfo;
        	try {
       			userInfo = es.getUserInfo();
       		} catch (SDKException e) {
       			userInfo = null;
       		}
       		try {
       			if ((null != userInfo) && (!userInfo.isUserDefaultLocale())) {
                	locale = userInfo.getLocale();
            	}
       		} catch (SDKException e) {
               	LOG.warn("",e);
       		}
        }

        if (locale == null) {
            locale = request.getLocale();
        }

        return getEffectiveInstalledLocale(locale);
    }

    /**
	 * Cross-check that the given locale is valid and that the associated
	 * resources are installed. If the locale is invalid, returns en_US which is
	 * the default locale.
	 * 
	 * @param locale
	 * @return
	 */
    public static Locale getEffectiveInstalledLocale(Locale locale) {
        if (locale != null) {
            try {
                return CrystalEnterprise.getSessionMgr().getLanguageMgr().getEffectiveInstalledLocale(locale);
            }
            catch (SDKException ex) {
                LOG.warn("",ex);
            }
        }
        return new Locale ("en", "US");
    }

    public static Locale getPreferredViewingLocale(HttpServletRequest request, IEnterpriseSession es) {
        Object validatedParameter = new ClientActionValidatedData(request).get(PVL_PARAM);
        if ((validatedParameter != null) && !"".equals(validatedParameter.toString())) {
        	return getLocaleFromString(validatedParameter.toString());
        }
           
        if (es != null) {
        	IUserInfo userInfo;
        	try {
       			userInfo = es.getUserInfo();
       		} catch (SDKException e) {
       			userInfo = null;
       		}
       		try {
        		if ((null != userInfo) && (userInfo.getPreferredViewingLocale() != null)) {
                	// The preferred viewing locale is installed.  It's effective.
                	return userInfo.getPreferredViewingLocale();
            	}
            } catch (SDKException.PropertyNotFound ex) {
            	// We found the preferred viewing locale but it's not installed
                return request.getLocale();
            } catch (SDKException ex) {
                LOG.warn("",ex);
            }
        }
        
        return ActionHelper.getLocale(request, es);
    }
    

    /**
	 * Generate URL
	 * 
	 * @param url
	 *            url of the action that should be called.
	 * @param obj
	 *            InfoObject representing the action
	 * @param request
	 *            Http request
	 * @return an action URL
	 */

    public static String createActionUrl(String url, IInfoObject obj, HttpServletRequest request) {
        return createActionUrl(url, obj, request, null);
    }
    /**
	 * Generates an action URL for a child action or actionset
	 * @param url
	 * @param request
	 * @param deltaId
	 * @param actId
	 * @param ctx
	 * @param extraParams
	 * @return
	 */
    public static String createChildActionUrl(String url, HttpServletRequest request, String deltaId, String actId, String ctx, String extraParams) {
    	HashMap customParams = new HashMap();
    	customParams.put(ActionHelper.TEMPOBJID_PARAM, deltaId);
    	customParams.put(ActionHelper.ACTION_ID_PARAM, actId);
    	customParams.put(ActionHelper.CONTEXT_PARAM, ctx);
    	
    	// pickup any additional parameters from current request
    	if (extraParams == null) extraParams = "";
    	Enumeration params = request.getParameterNames();
    	while ( params.hasMoreElements() ){
    		String paramName = "" + params.nextElement();
    		if (ACTION_PARAMETERS.contains(paramName) ||
    			paramName.equals("cmd")) continue;
    			
    		String paramValue = request.getParameter(paramName);
    		if (paramValue == null || "".equals(paramValue)) continue;
    		
    		// add it to the provided list
    		if ( ! "".equals(extraParams)) extraParams = extraParams + "&";
    		extraParams = extraParams + Encoder.encodeURL(paramName) + "=" + Encoder.encodeURL(paramValue);
    	}
    	
    	// build the final url
    	String finalUrl = ActionHelper.createActionUrl(request, url, customParams);
    	if (null != extraParams && !"".equals(extraParams)) {
    		finalUrl += "&" + extraParams;
    	}
    	return finalUrl;
    }

    /**
	 * Generate an action URL
	 * 
	 * @param url:
	 *            url of the action that should be called.
	 * @param obj:
	 *            infoobject representing the action
	 * @param request:
	 *            http request
	 * @param extraParams:
	 *            optional query string parameters to be added to the end of the
	 *            URL.
	 * @return an action URL
	 */
    public static String createActionUrl(String url, IInfoObject obj, HttpServletRequest request, String extraParams) {
        Cookie sessionCookie=ActionHelper.getSessionCookie(request);
        return ActionHelper.createActionUrl(substituteUrlParams(url, obj), 
				(sessionCookie == null ? request.getParameter(ActionHelper.SESSION_PARAM) : null), 
				request.getParameter(ActionHelper.APP_KIND_PARAM), 
				request.getParameter(ActionHelper.APP_SERVICE_URL_PARAM), 
				request.getParameter(ActionHelper.TEMPOBJID_PARAM), 
				request.getParameter(ActionHelper.LOCALE_PARAM), 
				request.getParameter(ActionHelper.PVL_PARAM), 
				request.getParameter(ActionHelper.ACTION_ID_PARAM), 
				request.getParameter(ActionHelper.CONTEXT_PARAM), 
				request.getParameter(ActionHelper.OBJID_PARAM), 
				request.getParameter(ActionHelper.CONTAINER_ID_PARAM), 
				extraParams,
				request.getParameter(ActionHelper.USER_PREF_PARAM)
				);
    }

    /**
	 * Creates an action URL. Optional query string parameters can optionally be
	 * added to the end of the action url.
	 * 
	 * @param request:
	 *            http request
	 * @param url:
	 *            url of the action that should be called.
	 * @param actId:
	 *            id of the action
	 * @param extraParams:
	 *            optional query string parameters to be added to the end of the
	 *            URL.
	 * @return an action URL
	 */
    public static String createActionUrl(HttpServletRequest request, String url, String actId, String extraParams) {
    	HashMap customParams = new HashMap();
    	customParams.put(ActionHelper.ACTION_ID_PARAM, actId);
    	
    	String finalUrl = createActionUrl(request, url, customParams);
    	if (null != extraParams && !"".equals(extraParams)) {
    		finalUrl += "&" + extraParams;
    	}
    	return finalUrl;
    }
    
    /**
	 * Creates an action URL.
	 * 
	 * @param url:
	 *            url of the action that should be called.
	 * @param obj:
	 *            infoobject representing the action
	 * @return an action URL
	 */
    public static String createActionUrl(String url, IInfoObject obj, String ses, String appKind, String service, String deltaId, String loc, String pvl, String actId, String ctx, String objIds, String extraParams) {
        String finalUrl = substituteUrlParams(url, obj);

        String querySeparator = getQueryStrSep(finalUrl);
        finalUrl += querySeparator;

        if (ses != null) {
            finalUrl += 
                ActionHelper.SESSION_PARAM + "=" + 
                Encoder.encodeURL(ses);
        }

        finalUrl +=
            "&" + ActionHelper.APP_KIND_PARAM + "=" + 
            Encoder.encodeURL(appKind);

        finalUrl +=
            "&" + ActionHelper.APP_SERVICE_URL_PARAM + "=" + 
            Encoder.encodeURL(service);

        if (null != deltaId) {
            finalUrl += 
                "&" + ActionHelper.TEMPOBJID_PARAM + "=" + deltaId;
        }

        if (null != loc) {
            finalUrl += 
                "&" + ActionHelper.LOCALE_PARAM + "=" + loc;
        }
	
		if (null != pvl) {
			finalUrl += 
				"&" + ActionHelper.PVL_PARAM + "=" + pvl;
		}

        if (null != actId) {
            finalUrl += 
                "&" + ActionHelper.ACTION_ID_PARAM + "=" + actId;
        }

        if (null != ctx) {
            finalUrl += 
                "&" + ActionHelper.CONTEXT_PARAM + "=" + ctx;
        }

        if (null != objIds) {
            finalUrl += 
                "&" + ActionHelper.OBJID_PARAM + "=" + objIds;
        }

        if (null != extraParams) {
            finalUrl += "&" + extraParams;
        }

        return finalUrl;
    }

    /**
	 * Creates an action URL.
	 * 
	 * @param request:
	 *            http request
	 * @param url:
	 *            url of the action that should be called.
	 * @param newParamMap:
	 *            parameters that replace those of the request
	 * @return an action URL
	 */
    public static String createActionUrl(HttpServletRequest request, String url, Map newParamMap) {
        String qsSep = getQueryStrSep(url);

        StringBuffer finalUrl = new StringBuffer(url);

        for (Iterator paramNames = ACTION_PARAMETERS.iterator(); paramNames.hasNext();) {
            String name = (String) paramNames.next();

            if ((newParamMap != null && newParamMap.containsKey(name)) || request.getParameter(name) == null || "".equals(request.getParameter(name))) {
            	continue;
			}
            
            // If this is the session parameter and it's in a cookie, don't include it on the URL
            // We don't enforce the cookie path, because the cookie will simply be ignored if
            // it doesn't apply.
            if(name.equals(ActionHelper.SESSION_PARAM) && getSessionCookie(request) != null) {
            	continue;
            }

            finalUrl.append(qsSep + Encoder.encodeURL(name));
            finalUrl.append("=" + Encoder.encodeURL(request.getParameter(name)));
            qsSep = "&";
        }

        if (newParamMap == null)
        	return finalUrl.toString();

        for (Iterator paramNames = newParamMap.keySet().iterator(); paramNames.hasNext();) {
            String name = "" + paramNames.next();
            Object value = newParamMap.get(name);

            if (value != null) {
                finalUrl.append(qsSep + Encoder.encodeURL(name));
                finalUrl.append("=" + Encoder.encodeURL("" + value));
                qsSep = "&";
            }
        }

        return finalUrl.toString();
    }

    /**
	 * Creates an action URL.
	 * 
	 * @param url:
	 *            Base of action URL that should be called.
	 * @param extraParams:
	 *            optional query string parameters to be added to the end of the
	 *            URL.
	 * @return an action URL
	 */
   private static String createActionUrl(String url, String ses, String appKind, String service, String deltaId, String loc, String pvl, String actId, String ctx, String objIds, String containerId, String extraParams, String userPref) {
        String finalUrl = url;

		String querySeparator = getQueryStrSep(finalUrl);
		finalUrl += querySeparator;

        if (null != ses && !"".equals(ses))  {
            finalUrl += ActionHelper.SESSION_PARAM + "=" + Encoder.encodeURL(ses);
        }

		finalUrl += "&" + ActionHelper.APP_KIND_PARAM + "=" + Encoder.encodeURL(appKind);

		finalUrl += "&" + ActionHelper.APP_SERVICE_URL_PARAM + "=" + Encoder.encodeURL(service);

        if (null != deltaId && ! "".equals(deltaId)) {
            finalUrl += "&" + ActionHelper.TEMPOBJID_PARAM + "=" + deltaId;
        }

        if (null != loc && ! "".equals(loc)) {
            finalUrl += "&" + ActionHelper.LOCALE_PARAM + "=" + loc;
        }

		if (null != pvl && ! "".equals(pvl)) {
            finalUrl += "&" + ActionHelper.PVL_PARAM + "=" + pvl;
        }

        if (null != actId && ! "".equals(actId)) {
            finalUrl += "&" + ActionHelper.ACTION_ID_PARAM + "=" + actId;
        }

        if (null != ctx && ! "".equals(ctx)) {
            finalUrl += "&" + ActionHelper.CONTEXT_PARAM + "=" + ctx;
        }

        if (null != objIds && ! "".equals(objIds)) {
            finalUrl += "&" + ActionHelper.OBJID_PARAM + "=" + objIds;
        }
        
        if (null != containerId && ! "".equals(containerId)) {
        	finalUrl += "&" + ActionHelper.CONTAINER_ID_PARAM + "=" + containerId;
        }
        
        if (null != userPref && ! "".equals(userPref)) {
        	finalUrl += "&" + ActionHelper.USER_PREF_PARAM + "=" + Encoder.encodeURL(userPref);
        }

		if (null != extraParams && ! "".equals(extraParams)) {
			finalUrl += "&" + extraParams;
        }

        return finalUrl;
    }

    /**
     * Tells whether the given string contains an opening or closing script tag.
     */
    public static boolean scriptTagsDetected(String query) {
        return query != null && (query.indexOf("</script>") >= 0 || query.indexOf("<script>") >= 0);
    }

    /**
     * Returns the name HTML-encoded (null stays null).
     */
    public static String filterName(String name) {
        if (name == null) {
            return name;
        }
        return Encoder.encodeHTML(name);
    }

    /**
   	 * 
   	 * @param request: The HttpServletRequest
   	 * @param contextPath: The context path requested
   	 * 
   	 * @return The relative URL pointing to the contextPath
   	 */
	public static String getContextPath(HttpServletRequest request, String contextPath) {
		return getContextPath(request, contextPath, request.getRequestURI());
	}
	
	/**
	 * 
	 * @param request: The HttpServletREquest
	 * @param contextPath: The contextPath requested
	 * @param realURI: The URI that to be compared against
	 * 
	 * @return The relative URL pointing to the contextPath
	 */
	public static String getContextPath(HttpServletRequest request, String contextPath, String realURI) {
		String realContext = request.getContextPath();
		String path = contextPath + realURI.substring(realURI.indexOf(realContext) + realContext.length());
		
		int ndx = -1;
		int slashCount = -1;
		do {
			slashCount++;
			ndx = path.indexOf('/', ndx + 1);
		}
		while (ndx != -1);
		
		StringBuffer resultBuffer = new StringBuffer();
		
		for (int i = 0; i < slashCount-1; ++i) {
			if (i > 0) {
				resultBuffer.append('/');				
			}			
			resultBuffer.append("..");
		}
		resultBuffer.append(contextPath);
		
		return resultBuffer.toString();
	}

    public static String getQueryStrSep(String inQueryStr) {

        if (null == inQueryStr) {
            return null ;
        } else if (0 == inQueryStr.length()) {
            return "?" ;
        } else if (-1 == inQueryStr.indexOf('?')) {
            return "?" ;
        } else if ('&' != inQueryStr.charAt(inQueryStr.length() - 1)) {
            return "&" ;
        } else {
            return "" ;
        }
    }

    /**
	 * Helper function for clientaction.aps <br>
	 * Given an action InfoObject, allows to query the usages and corresponding
	 * container informations. = the IInfoObjects list that contains the
	 * usage/container info in their properties.<br>
	 * 1. Retrieve the usageIds of all of the provided actions and build query
	 * string for usage objects<br>
	 * 2. Query for usage objects and stores location Id of usage in global
	 * object list <br>
	 * 3. Create IPropertyBag from each usage and cross ref. with corresponding
	 * action<br>
	 * 
	 * @param istore:
	 *            IInfoStore created in servlet
	 * @param actions:
	 *            The list of the IInfoObjects representing actions to be
	 *            queried
	 * @param usagePrefix
	 *            Specify subset of usages to match for
	 * @return a hashtable containing actions as key and as value a list of all
	 *         usage/container infos (cf. "ClientActionUsage" object) of the
	 *         action
	 * @throws SDKException
	 */
    public static Hashtable getActionUsageList(IInfoStore istore, List actions, String usagePrefix) throws SDKException {

        if (null == actions)
            return new Hashtable();

        IClientActionCore dbAction;
        StringBuffer usageIds = new StringBuffer();
        Hashtable usageIndexTable = new Hashtable();
        Hashtable customDataUsageTable = new Hashtable();
        Object[] usages;

        // 1)
        for (int i = 0; i < actions.size(); i++) {
            dbAction = (IClientActionCore) actions.get(i);
            usages = dbAction.getUsages().toArray();

            for (int j = 0; j < usages.length; j++) {
                usageIds.append(usages[j]).append(",");
            }
        }

        // add list of usage obj ids to query string
        if (usageIds.length() > 0) {
            String qry = "select SI_ID, SI_CUSTOM_DATA from CI_APPOBJECTS where SI_ID in(" + usageIds.substring(0, usageIds.length() - 1) + ") and SI_NAME like '" + usagePrefix + "%'";

            // 2)
            IInfoObjects infoObjects = istore.query(qry);
            String[] batchQuery = new String[infoObjects.size()];

            for (int k = 0; k < infoObjects.size(); k++) {

                batchQuery[k] = ((IClientActionUsage) (infoObjects.get(k))).getCustomData();
                // used to fetch (in reverse) in InfoObjects[] the root object
                // from the action usage obj id
                customDataUsageTable.put(new Integer(((IClientActionUsage) (infoObjects.get(k))).getID()), new Integer(k));
            }

            IInfoObjects[] infoObjectList = istore.query(batchQuery);

            // 3)
            for (int i = 0; i < actions.size(); i++) {
                dbAction = (IClientActionCore) actions.get(i);
                usages = dbAction.getUsages().toArray();

                for (int l = 0; l < usages.length; l++) {
                    Integer position = (Integer) (customDataUsageTable.get((usages[l])));

                    if (null != position) {
                        IInfoObjects objects = infoObjectList[position.intValue()];
                        ArrayList usageList = (ArrayList) usageIndexTable.get(dbAction);

                        if (null == usageList) {
                            usageList = new ArrayList();
                            // put the object list for each action
                            usageIndexTable.put(dbAction, usageList);
                        }

                        // if more than one usage for an action then keep adding
                        usageList.add(objects);
                    }
                }
            }
        }

        return usageIndexTable;
    }

    /**
	 * This is used to determine whether to show the apply button. The showApply
	 * attribute in the request parameter overrides that in HttpServletRequest
	 * attribute.
	 * 
	 * @param request
	 *            The HttpServletRequest object
	 * @return true if showApply request parameter or attribute is true, false
	 *         otherwise
	 */
    public static boolean showApply(HttpServletRequest request) {
        if (request.getParameter("showApply") != null) {
            if ("true".equalsIgnoreCase(request.getParameter("showApply"))) {
                return true;
            }
            else
                return false;
        }
        else if (request.getAttribute("showApply") != null) {
            if ("true".equalsIgnoreCase((String) request.getAttribute("showApply"))) {
                return true;
            }
            else
                return false;
        }
        else {
            return false;
        }
    }

    /**
	 * Parse the object IDs arguments.
	 * 
	 * @param objIds
	 *            A comma separated list of IDs
	 * @return an array of IDs, or null if the string is invalid
	 */
    public static int[] parseObjIds(String objIds) {
        int ids[] = null;

        StringTokenizer tokenizer = new StringTokenizer(objIds, ",");

        ids = new int[tokenizer.countTokens()];

		try {
			for (int i = 0; tokenizer.hasMoreTokens(); ++i) {
				ids[i] = Integer.parseInt(tokenizer.nextToken());
			}
		} catch (Exception ex) {
			ids = null;
		}

         
        return ids;
    }

    /**
	 * Build a comma delimited list of IDs.
	 * 
	 * @param ids
	 *            The array of Ids
	 * @return The string version of the list
	 */
    public static String buildIdString(int ids[]) {
        String idString = "";

        for (int i = 0; i < ids.length; ++i) {
            idString += ids[i];
            if (i != ids.length - 1) {
                idString += ",";
            }
        }

        return idString;
    }

    public static void handleException(Exception e, HttpServletRequest request, HttpServletResponse response, String appServicesUrl) throws IOException {
        String loc = null;
        Object validatedParameter = new ClientActionValidatedData(request).get(ActionHelper.LOCALE_PARAM);
        if ((validatedParameter != null) && !"".equals(validatedParameter.toString())) {
            loc = validatedParameter.toString();
        }

        Locale locale = null;
        if (null == loc) {
            locale = request.getLocale();
        } else
            locale = getLocaleFromString(loc);

        Map parameterMap = new HashMap();
        parameterMap.put(ActionHelper.OBJID_PARAM, request.getParameter(ActionHelper.OBJID_PARAM));
        parameterMap.put(ActionHelper.ACTION_ID_PARAM, request.getParameter(ActionHelper.ACTION_ID_PARAM));
        parameterMap.put(ActionHelper.CONTEXT_PARAM, request.getParameter(ActionHelper.CONTEXT_PARAM));
        parameterMap.put(ActionHelper.APP_CONTEXT_DATA, request.getParameter(ActionHelper.APP_CONTEXT_DATA));
        parameterMap.put(ActionHelper.APP_SERVICE_URL_PARAM, ERROR_SERVICE);
        parameterMap.put(ActionHelper.LOCALE_PARAM, loc);
        parameterMap.put(ActionHelper.PVL_PARAM, request.getParameter(ActionHelper.PVL_PARAM));
        parameterMap.put(ActionHelper.CONTAINER_ID_PARAM, request.getParameter(ActionHelper.CONTAINER_ID_PARAM));
        parameterMap.put(ActionHelper.USER_PREF_PARAM, request.getParameter(ActionHelper.USER_PREF_PARAM));
        parameterMap.put(ActionHelper.APP_KIND_PARAM, request.getParameter(ActionHelper.APP_KIND_PARAM));
        
        if(ActionHelper.getSessionCookie(request) == null) {
        	parameterMap.put( ActionHelper.SESSION_PARAM, request.getParameter(ActionHelper.SESSION_PARAM) );
        }

        appServicesUrl = ActionHelper.getContextPath(request, "/") + appServicesUrl.substring(1);

        ActionHelper.redirectToErrorPage(response, e, locale, appServicesUrl, parameterMap);
    }

    public static void handleTimeout(HttpServletRequest request, HttpServletResponse response, String appServicesUrl) throws IOException {

        // fill in the hiddens with the action params, under the names the request gave them
        Map parameterMap = new HashMap();
        ClientActionValidatedData validatedData = new ClientActionValidatedData(request);
        for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            parameterMap.put(name, validatedData.get(name));
        }
        parameterMap.put(ActionHelper.APP_SERVICE_URL_PARAM, ActionHelper.TIMEOUT_SERVICE);

        String url = request.getParameter("backUrl");
        if (null == url || url.equals("")) {
            url = request.getServletPath();
            if (null != request.getPathInfo()) {
                url += request.getPathInfo();
            }
        }
        parameterMap.put("backUrl", url);

        String backcontext = request.getParameter("backContext");
        if (null == backcontext || backcontext.equals("")) {
            backcontext = request.getContextPath();
        }
        parameterMap.put("backContext", backcontext);

        String errorMessage = request.getParameter("message");
        if (null != errorMessage) {
            parameterMap.put("message", errorMessage);
        }

        if (false == appServicesUrl.startsWith(".")) {
            appServicesUrl = ActionHelper.getContextPath(request, "/") + appServicesUrl.substring(1);
        }

        ClientUtils.postToUrl(response, appServicesUrl, 0, parameterMap);

    }

    public static String renderSessionParameter(HttpServletRequest request) throws IOException {
    	String sessionParameter = "";
    	
    	if ( ActionHelper.getSessionCookie(request) == null ) {
    		String ses = request.getParameter(ActionHelper.SESSION_PARAM);
    		sessionParameter = "<input type='hidden' name='"+ActionHelper.SESSION_PARAM+"' "+"value='"+(ses == null ? null : Encoder.encodeHTML(ses))+"'>";
    	}
    	
    	return sessionParameter;    	
    }

    public static Cookie getSessionCookie( HttpServletRequest request ) {
    	Cookie sessionCookie = null;
    	Cookie[] cookies = request.getCookies();
    	
    	if( null == cookies) {
    		return sessionCookie;
    	}
    	
    	String appKind = request.getParameter(ActionHelper.APP_KIND_PARAM);
    	String cookieName = appKind + ActionHelper.SESSION_PARAM;
        
    	for( int i = 0; i < cookies.length ; i++ ) {
    		Cookie tCookie = cookies[i];    		
    		if( tCookie.getName().equals( cookieName ) ) {
    			if (tCookie.getValue() != null && tCookie.getValue().length() > 0) {
    				sessionCookie = tCookie;
    				break;
    			} 
    			else {
    				return null;
    			}
    		}
    	}
    	
    	return sessionCookie;
    }

    protected static void redirectToErrorPage(HttpServletResponse response, Exception e, Locale locale, String appServicesUrl, Map parameterMap) throws IOException {
        String errMsg;

        if (e instanceof ClientActionException) {
            ClientActionException caException = (ClientActionException) e;
            errMsg = caException.getLocalizedMessage();
        }
        else if (e instanceof SDKException) {
            SDKException sdkException = (SDKException) e;
            errMsg = sdkException.getMessage(locale);
        }
        else {
            errMsg = e.getLocalizedMessage();
        }

        // fall back to the exception text when no message is available
        if (errMsg == null) {
            errMsg = e.toString();
        }

        StringBuffer stackTrace = new StringBuffer();
        StackTraceElement[] stacks = e.getStackTrace();
        StackTraceElement stack;
        for (int i = 0; i < stacks.length; i++) {
            stack = stacks[i];
            stackTrace.append(stack.toString());
            stackTrace.append("\n");
        }

        parameterMap.put(ActionHelper.ERR_MSG_PARAM, errMsg);
        parameterMap.put(ActionHelper.ERR_STACK_PARAM, stackTrace.toString());

        response.resetBuffer();

        ClientUtils.postToUrl(response, appServicesUrl, 0, parameterMap);

        response.flushBuffer();
    }
    
    /**
	 * Invokes callback to show the view a certain action.
	 * 
	 * @param response
	 *            The HttpServletResponse object.
	 * @param contextPath
	 *            The base context path for the web application.
	 * @param url
	 *            The URL of the action to be shown in the viewer.
	 * @param actionId
	 *            The action if of the currently executed action.
	 * @param objIds
	 *            The list of objects the action is being executed on.
	 * @param containerId
	 *            The Id of the container in which the action executed
	 * @param actionType
	 *            Specify whether you are invoking a parent or child action
	 * @param actionSetPageType
	 *            The type of action set (internal, single, complex)
	 * @param extraParams
	 *            Any extra params to include in action callback
	 * @throws IOException
	 *             Thrown when data cannot be written to the output stream.
	 */
	public static void invokeActionCallback(HttpServletResponse response, String contextPath, String url, String actionId, String objIds, String containerId, String actionType, String actionSetPageType, String extraParams) throws IOException {
		String jsUrl = contextPath + "/js/callback.js";
		String pageType = "";
		if(actionSetPageType != null) {
			pageType = actionSetPageType;
		}
		String callbackFunction = "invokeAction( \"" +		// ( 
			Encoder.encodeJS(url) + "\", \"" +				// url, 
			Encoder.encodeJS(actionId) + "\",\"" +			// actId, 
			Encoder.encodeJS(objIds) + "\", \"" +			// objIds, 
			Encoder.encodeJS(containerId) + "\",\"" +		// containerId, 
			Encoder.encodeJS(actionType) + "\", \"" +		// actionType, 
			Encoder.encodeJS(pageType) + "\", \"" +			// pageType,
			Encoder.encodeJS(extraParams) + "\" )" ;		// extraParams );
		
		response.resetBuffer();
		response.setContentType("text/html");
		response.setStatus(HttpServletResponse.SC_OK);

		PrintWriter writer = response.getWriter();
		writer.write("<html>");
		writer.write("<head>");
		writer.write("<script type='text/javascript' src='" + Encoder.encodeJS(jsUrl) + "'></script>");
		writer.write("</head>");

		writer.write("<body onLoad='" + callbackFunction + "'></body>");
		writer.write("</html>");

		response.flushBuffer();
	}

	/**
	 * Invokes callback.js onDoneOrCancel function so the parent page gets
	 * refreshed and cancel button will get enabled or disabled, depending whether
	 * the action has been performed or not.
	 * 
	 * @param response
	 *            The HttpServletResponse object.
	 * @param contextPath
	 *            The base context path for the web application.
	 * @param status
	 *            Current action status, e.g. done or cancel.
	 * @param currentActionId
	 *            the ID for this action
	 * @throws IOException
	 *             Thrown when data cannot be written to the output stream.
	 */
	public static void onDoneOrCancelCallback(HttpServletResponse response, String contextPath, String status, String currentActionId) throws IOException  {
		onDoneOrCancelCallback(response, contextPath, status, currentActionId, null, null);
    }

	/**
	 * Invokes callback.js onDoneOrCancel function with dialog result object,
	 * so the parent page gets refreshed and cancel button will get enabled or
	 * disabled, depending whether the action has been performed or not.
	 * 
	 * @param response
	 *            The HttpServletResponse object.
	 * @param contextPath
	 *            The base context path for the web application.
	 * @param status
	 *            Current action status, e.g. done or cancel.
	 * @param currentActionId
	 *            the ID for this action
	 * @param paramMap
	 *            Hashtable object for dialog result
	 * @throws IOException
	 *             Thrown when data cannot be written to the output stream.
	 */
	@SuppressWarnings ("unchecked")
	public static void onDoneOrCancelCallback(HttpServletResponse response, String contextPath, String status, String currentActionId, Hashtable paramMap) throws IOException  {
        onDoneOrCancelCallback(response, contextPath, status, currentActionId, paramMap, null);
    }

	/**
	 * Invokes callback.js onDoneOrCancel function with dialog result object,
	 * so the parent page gets refreshed and cancel button will get enabled or
	 * disabled, depending whether the action has been performed or not.
	 * 
	 * @param response
	 *            The HttpServletResponse object.
	 * @param contextPath
	 *            The base context path for the web application.
	 * @param status
	 *            Current action status, e.g. done or cancel.
	 * @param currentActionId
	 *            the ID for this action
	 * @param paramMap
	 *            Hashtable object for dialog result
	 * @param applicationServices
	 *            the url for applicationservices
	 * @throws IOException
	 *             Thrown when data cannot be written to the output stream.
	 */
	@SuppressWarnings ("unchecked")
	public static void onDoneOrCancelCallback(HttpServletResponse response, String contextPath, String status, String currentActionId, Hashtable paramMap, String applicationServices) throws IOException  {
		String jsUrl = contextPath + "/js/callback.js";
		String callbackFunction = "onDoneOrCancel( '" +  // 
					Encoder.encodeJS(status) + "', '" +   // status
					Encoder.encodeJS(currentActionId) + "'";// currentActionId
		
		if (paramMap != null) {
			callbackFunction += ", map";
		}
		callbackFunction += " )";

		response.resetBuffer();
		response.setContentType("text/html");
		response.setStatus(HttpServletResponse.SC_OK);

		PrintWriter writer = response.getWriter();
		writer.write("<html>");
		writer.write("<head>");
		if (applicationServices != null && applicationServices.length() > 0) {
            writer.write("<link rel='stylesheet' type='text/css' name='stylelink' href='" + Encoder.encodeHTML(applicationServices) + "?service=skinning&resource=stylesheet'/>");
        }
		writer.write("<script type='text/javascript' src='" + Encoder.encodeJS(jsUrl) + "'></script>");

		if (paramMap != null) {
			writer.write("<script language='javascript'>");
			writer.write(" var map=new Array();");
			
			Iterator paramMapIterator = paramMap.entrySet().iterator();
			while (paramMapIterator.hasNext()) {
				Map.Entry entry = (Map.Entry)paramMapIterator.next();
				writer.write("map[\'" + Encoder.encodeJS(entry.getKey() + "") + "\'] =" + 
						"\'" +Encoder.encodeJS(entry.getValue()+"") + "\';");
				}
			writer.write("</script>");
		}

		writer.write("</head>");

		writer.write("<body>");
		writer.write("<script type='text/javascript'>");
		writer.write(callbackFunction);
		writer.write(";</script>");
		writer.write("</body>");
		writer.write("</html>");

		response.flushBuffer();
	}

	/**
	 * Generates a query string for the NEW actions available on a container.
	 * 
	 * @param containerId the id of the container.
	 * @param includeRejectedActions Flag indicating whether the query string should include rejected actions.
	 * @param appKind application that the actions belong to.
	 * @param usage The usage for which we want to return actions
	 * @param containerProgId the type of container for which this query is being executed.
	 * @return The new query string
	 * @throws SDKException
	 */
    public static String generateQueryForNewUsage(int containerId, boolean includeRejectedActions, String appKind, String usage, String containerProgId, String extraProperties, ActionGrouping grouping) throws SDKException {
        if (containerId <= 0) {
            throw new SDKException.InvalidArg("containerId");
        }
        else {
            StringBuffer query = new StringBuffer();
            query.append("SELECT SI_ID");
            if (null != extraProperties && extraProperties.length() > 0) {
            	query.append(", " + extraProperties);
            }
            query.append(", SI_AVAILABLE_NEW_ACTIONS");

            List list = new ArrayList();
            if ( usage != null ){
            	list.add( new ClientActionKind(usage, ClientActionKind.USAGE_KIND) );	
            }
            String subClause = invokeGenerateSubClause(true, appKind, list, containerProgId, null, grouping);
            if (subClause == null) {
                return null;
            }
            query.append(subClause);
            if (includeRejectedActions) {
                query.append(", SI_REJECTED_NEW_ACTIONS");
            }
            query.append(" FROM CI_INFOOBJECTS");
            query.append(" WHERE SI_ID = " + Integer.toString(containerId));

            return query.toString();
        }
    }
	
	/**
	 * Generates a query string for content tab calls from the client side action handler.
	 * the user case is to execute an action against a set of objects returned by a query that does not have a "where"  
	 * clause.  
	 * 
	 * @param objectIds the set of objects that the action should contain in its
	 *            list of usages.
	 * @param includeRejectedActions Flag indicating whether the query string should include rejected
	 *            actions associated with objects
	 * @param appKind application that the actions belong to.
	 * @param usage The usage for which we want to return actions
	 * @param containerProgId the type of container for which this query is being executed. It allows specific usages
	 *            to be narrowed down
	 * @return The new query string
	 * @throws SDKException
	 */
    public static String generateQueryForObjUsage(int[] objectIds, boolean includeRejectedActions, String appKind, String usage, String containerProgId, String extraProperties, ActionGrouping grouping) throws SDKException {
        if (objectIds.length == 0) {
            throw new SDKException.InvalidArg("objectIds");
        }
        else {
            int pos;
            StringBuffer query = new StringBuffer();
            query.append("SELECT SI_ID");
            if (null != extraProperties && extraProperties.length() > 0) {
            	query.append(", " + extraProperties);
            }
            query.append(", SI_AVAILABLE_OBJ_ACTIONS");

            List list = new ArrayList();
            if ( usage != null ){
            	list.add( new ClientActionKind(usage, ClientActionKind.USAGE_KIND) );	
            }
            String subClause = invokeGenerateSubClause(true, appKind, list, containerProgId, null, grouping);
            if (subClause == null) {
                return null;
            }
            query.append(subClause);
            if (includeRejectedActions) {
                query.append(", SI_REJECTED_OBJ_ACTIONS");
            }
            query.append(" FROM CI_INFOOBJECTS, CI_APPOBJECTS, CI_SYSTEMOBJECTS");
            query.append(" WHERE SI_ID IN (");
            for (pos = 0; pos < objectIds.length; pos++) {
                if (pos > 0) {
                    query.append(',');
                }
                query.append(Integer.toString(objectIds[pos]));
            }
            query.append(')');

            return query.toString();
        }
    }

    /**
	 * Generates a query string for a query that does not have a where clause
	 * from the server side code.
	 * 
	 * @param whereClause optional where clause.
	 * @param includeRejectedActions Flag indicating whether the query string should include rejected
	 *            actions associated with objects
	 * @param appKind application that the actions belong to. (optional)
	 * @param usage The usage for which we want to return actions
	 * @param containerProgId the type of container for which this query is being executed. It allows specific usages
	 *            to be narrowed down
	 * @return The new query string
	 * @throws SDKException
	 */
    public static String generateQueryForGenUsage(String whereClause, boolean includeRejectedActions, String appKind, String usage, String containerProgId, String extraProperties, ActionGrouping grouping) throws SDKException {
        StringBuffer query = new StringBuffer();
        query.append("SELECT SI_ID");
        if (null != extraProperties && extraProperties.length() > 0) {
        	query.append(", " + extraProperties);
        }
        query.append(", SI_AVAILABLE_GEN_ACTIONS");

        if (includeRejectedActions) {
            query.append(", SI_REJECTED_GEN_ACTIONS");
        }
        query.append(" FROM CI_APPOBJECTS, CI_SYSTEMOBJECTS");

        boolean useWhereClause = (null != whereClause);

        List list = new ArrayList();
        if ( usage != null ){
        	list.add( new ClientActionKind( usage, ClientActionKind.USAGE_KIND) );	
        }
        String subClause = invokeGenerateSubClause(false, appKind, list, containerProgId, null, grouping);
        if (subClause == null) {
            return null;
        }

        boolean useSubClause = subClause.length() > 0;

        if ( !useSubClause && !useWhereClause) {
            throw new SDKException.InvalidArg("whereClause/appKind/usage");
        }

        query.append(" WHERE");

        if (useWhereClause) {
            query.append(" ").append(whereClause);
        }

        if (useSubClause && useWhereClause) {
            query.append(" AND");
        }

        if (useSubClause) {
            query.append(" ").append(subClause);
        }

        return query.toString();
    }

    /*
	 * This method is part of the overloading to support eliminating dependency to an application kind 
	 */

    public static String generateGenCDPQuery(
			String whereClause,
			boolean includeRejectedActions,
			String appKind,
			List usages,
			String containerProgId,
			String extraProperties,
			String queryClause,
            ActionGrouping grouping) throws SDKException {

        StringBuffer query = new StringBuffer();
        query.append("SELECT SI_ID");

        if (null != extraProperties && extraProperties.length() > 0) {
        	query.append(", ").append( extraProperties );
        }

        query.append(", SI_AVAILABLE_GEN_ACTIONS");

        if (includeRejectedActions) {
            query.append(", SI_REJECTED_GEN_ACTIONS");
        }

        query.append(" FROM CI_APPOBJECTS, CI_SYSTEMOBJECTS");

        boolean useWhereClause = (null != whereClause);

        String subClause = createAvailableActionsSubClause(false, appKind, usages, containerProgId, queryClause, grouping, "GEN.QUERY");
        if (subClause == null) {
            return null;
        }

        boolean useSubClause = subClause.length() > 0;

        if (!useSubClause && ! useWhereClause) {
            throw new SDKException.InvalidArg("whereClause/appKind/usage");
        }

        query.append(" WHERE");

		if( useWhereClause ){
        query.append( " " + whereClause );
		}
        
		if( useSubClause && useWhereClause ){
			query.append( " AND" );
		}
		
		if( useSubClause ){
        query.append( " " + subClause );
        }

        return query.toString();
    }

	/*
	 * This method is part of the overloading to support eliminating dependency to an application kind 
	 */

    public static String generateNewCDPQuery(
			int containerId,
			boolean includeRejectedActions,
			String appKind,
			List usages,
			String containerProgId,
			String extraProperties,
			String queryClause,
            ActionGrouping grouping) throws SDKException {
        if (containerId <= 0) {
            throw new SDKException.InvalidArg("containerId");
        }
        else {
            StringBuffer query = new StringBuffer();
            query.append("SELECT SI_ID");

            if (null != extraProperties && extraProperties.length() > 0) {
            	query.append( ", " + extraProperties );
            }
			
            query.append(", SI_AVAILABLE_NEW_ACTIONS");

            String subClause = createAvailableActionsSubClause(true, appKind, usages, containerProgId, queryClause, grouping, "NEW.QUERY");
            if (subClause == null) {
                return null;
            }

            query.append(subClause);

            if (includeRejectedActions) {
                query.append(", SI_REJECTED_NEW_ACTIONS");
            }

            query.append(" FROM CI_INFOOBJECTS, CI_SYSTEMOBJECTS, CI_APPOBJECTS");
            query.append(" WHERE SI_ID = " + Integer.toString(containerId));

            return query.toString();
        }
    }

	private static List reduceUsageList( List usages ) {
		if(( null == usages ) || (usages.size() == 0)) {return null;}
	
		Iterator it = usages.iterator();
		while( it.hasNext() ) {
			ClientActionKind kind = (ClientActionKind)it.next();
			String usage = kind.getUsage();
			if (kind.getKind() == ClientActionKind.USAGE_KIND) {
				if(usage.equals(ActionHelper.OBJ_QUERY) || 
				   usage.equals(ActionHelper.NEW_QUERY) || 
				   usage.equals(ActionHelper.GEN_QUERY)) {
					List list = new ArrayList(1);
					list.add(new ClientActionKind(usage, ClientActionKind.USAGE_KIND));
					return list;
				}
			}
		}
		return usages;
	}
	
	public static String generateObjCDPQuery(
			int[] objectIds,
			boolean includeRejectedActions,
			String appKind,
			List usages,
			String containerProgId,
			String extraProperties,
			String queryClause,
            ActionGrouping grouping) throws SDKException {
        if ( objectIds.length == 0 ) {
            throw new SDKException.InvalidArg("objectIds");
        } else {
            int pos;
            StringBuffer query = new StringBuffer();

			query.append( "SELECT SI_ID" );

            if (null != extraProperties && extraProperties.length() > 0) {
				query.append( ", " + extraProperties );
	        }

			query.append( ", SI_AVAILABLE_OBJ_ACTIONS" );

            String subClause = createAvailableActionsSubClause(true, appKind, usages, containerProgId, queryClause, grouping, "OBJ.QUERY");
            if (subClause == null) {
                return null;
            }

            query.append(subClause);

			if ( includeRejectedActions ) {
				query.append( ", SI_REJECTED_OBJ_ACTIONS" );
			}

			query.append( " FROM CI_INFOOBJECTS, CI_APPOBJECTS, CI_SYSTEMOBJECTS" );
			query.append( " WHERE SI_ID IN (" );

			for (pos = 0; pos < objectIds.length; pos++) {
				if (pos > 0) {
					query.append( ',' );
                }
				query.append( Integer.toString(objectIds[pos]) );
            }
			query.append( ')' );

			return query.toString();
		}
	}

	/**
	 * This method is part of the overloading to support eliminating dependency to an application kind 
	 * @param containerId
	 * @param includeRejectedActions
	 * @param appKind
	 * @param newUsages
	 * @param objUsages
	 * @param containerProgId
	 * @param extraProperties
	 * @param queryClause
	 * @param grouping
	 * @return
	 * @throws SDKException
	 */
    public static String generateNewAndObjCDPQuery(
			int containerId,
			boolean includeRejectedActions,
			String appKind,
			List newUsages,
			List objUsages,
			String containerProgId,
			String extraProperties,
			String queryClause,
            ActionGrouping grouping) throws SDKException {
		return ActionHelper.generateNewAndObjCDPQuery( containerId, includeRejectedActions, appKind, newUsages, objUsages, containerProgId, containerProgId, extraProperties, queryClause, grouping);
	}

	/**
	 * Generate the query for given usages.  
	 * 
	 * @param containerId:
	 *            the container id
	 * @param includeRejectedActions: flag
	 *            to add the rejected action property to the query
	 * @param appKind:
	 *            target application kind
	 * @param newUsages:
	 *            list of NEW usages
	 * @param objUsages:
	 *            list of OBJ usages
	 * @param containerProgIdForNew:
	 *            the container progId used for matching NEW usages
	 * @param containerProgIdForObj:
	 *            the container progId used for matching OBJ usages
	 * @param extraProperties:
	 *            extra properties to add to the select (query part only! no CUID or order fields.)
	 * @param queryClause:
	 *            where statement to add to the query
	 * @param grouping:
	 *            the action grouping
	 * @return
	 * @throws SDKException
	 */
    public static String generateNewAndObjCDPQuery(
    		int containerId,
			boolean includeRejectedActions,
			String appKind,
			List newUsages,
			List objUsages,
		    
		    String containerProgIdForNew,
		    String containerProgIdForObj,
		    String extraProperties,
			String queryClause,
            ActionGrouping grouping) throws SDKException {
        if (containerId <= 0) {
            throw new SDKException.InvalidArg("containerId");
        }
        else {
            StringBuffer query = new StringBuffer();
            query.append("SELECT SI_ID");

            if ( null != extraProperties && extraProperties.length() > 0) {
            	query.append( ", " + extraProperties );
            }
            String newSubClause = createAvailableActionsSubClause(true, appKind, newUsages, containerProgIdForNew, queryClause, grouping, "NEW.QUERY");
            String objSubClause =  createAvailableActionsSubClause(true, appKind, objUsages, containerProgIdForObj, queryClause, grouping, "OBJ.QUERY");
            if ( newSubClause == null && objSubClause == null) {
                return null;
            }
            
            if ( newSubClause != null ) {
            	query.append(", SI_AVAILABLE_NEW_ACTIONS");
            	
            	query.append( newSubClause );
            	
				if( includeRejectedActions ) {
					query.append( ", SI_REJECTED_NEW_ACTIONS" );
				}
			}
            
            if ( objSubClause != null  ) {
            	query.append(", SI_AVAILABLE_OBJ_ACTIONS");
				
            	query.append(objSubClause);
            	
				if( includeRejectedActions ) {
					query.append( ", SI_REJECTED_OBJ_ACTIONS" );
				}
			
            }

            query.append(" FROM CI_INFOOBJECTS, CI_SYSTEMOBJECTS, CI_APPOBJECTS");
            query.append(" WHERE SI_ID = " + Integer.toString(containerId));

            return query.toString();
        }
    }

    public static String createAvailableActionsSubClause(boolean wrapForCdp,
            String appKind, List usages, String containerProgId, String queryClause, ActionGrouping grouping, String queryType) {
        usages= reduceUsageList( usages);
        if ((null != usages) && (usages.size() == 1) ) { 
			ClientActionKind kind=(ClientActionKind) usages.get(0);
	
			if (( kind.getUsage().equals(queryType) ) ) {
				return invokeGenerateSubClause(wrapForCdp, appKind, null, null, queryClause, grouping);
			}
        }
		return invokeGenerateSubClause(wrapForCdp, appKind, usages, containerProgId, queryClause, grouping);
	}

	/**
	 * Generates the where clause needed by CDP to determine the available actions,
	 * using the grouping when one is given and otherwise a single usage.
	 *  
	 * @param wrapForCdp
	 * @param appKind
	 * @param usages
	 * @param containerProgId
	 * @param queryClause
	 * @param grouping
	 * @return
	 */
    private static String invokeGenerateSubClause(boolean wrapForCdp, String appKind, List usages, String containerProgId, String queryClause, ActionGrouping grouping) {
        if (grouping != null) {
            return generateSubClause(wrapForCdp, appKind, usages, containerProgId, queryClause, grouping);
        }
        else {
            if (usages != null && usages.size() > 1) {
                throw new IllegalArgumentException("grouping must be specified if usages list contains more than one usages");
            }
            String usage = null;
            if (usages != null && usages.size() > 0) {
                ClientActionKind kind = (ClientActionKind) usages.get(0);
                usage = kind.getUsage();
            }
            return generateSubClause(wrapForCdp, appKind, usage, containerProgId, queryClause);
        }
    }
    
	/**
	 * Generates a subclause from the given criteria
	 * 
	 * @param wrapForCdp
	 * @param appKind
	 * @param usage
	 * @param containerProgId
	 * @param queryClause
	 * @return
	 */
    protected static String generateSubClause(boolean wrapForCdp, String appKind, String usage, String containerProgId, String queryClause) {
        boolean useApp = (null != appKind) && (appKind.length() > 0);
        boolean useUsage = (null != usage) && (usage.length() > 0);
        boolean useContainer = (null != containerProgId) && (containerProgId.length() > 0);
        boolean useQueryClause = (null != queryClause) && (queryClause.length() > 0);

        StringBuffer subClauseApp = new StringBuffer();
        if (useApp) {
            subClauseApp.append("CHILDREN ('SI_NAME=''Application-Action''', " + "'SI_KIND=''" + appKind + "''')");
        }

        StringBuffer subClauseUsage = new StringBuffer();
        if (useUsage) {
            subClauseUsage.append("CHILDREN ('SI_NAME=''ActionUsage-Action''','SI_NAME LIKE ''" + usage + "''");
            subClauseUsage.append(" AND SI_KIND=''ClientActionUsage''");
            if (useContainer) {
                subClauseUsage.append(" AND CHILDREN(''SI_NAME=''''Container-ActionUsage''''''," + "''SI_NAME=''''" + containerProgId + "''''''" + ")");
            }
            subClauseUsage.append("')");
        }

        StringBuffer subClause = new StringBuffer();

        if (useApp || useUsage || useQueryClause) {

			if (wrapForCdp) {
				subClause.append("(\"");
			}

            if (useApp) {
                subClause.append(subClauseApp);
            }

            if (useApp && useUsage) {
                subClause.append(" AND ");
            }

            if (useUsage) {
                subClause.append(subClauseUsage);
            }

            if (useQueryClause) {
                if (!useApp && !useUsage) {
                    subClause.append("(" + queryClause + ")");
                }
                else {
                    subClause.append(" AND (" + queryClause + ")");
                }
            }

			if (wrapForCdp) {
				subClause.append("\")");
			}
        }
        return subClause.toString();
    }

    /**
     * Generate subclause
     * 
     * @param wrapForCdp
     * @param appKind
     * @param usages
     * @param containerProgId
     * @param queryClause
     * @param grouping
     * @return
     */
    protected static String generateSubClause(boolean wrapForCdp, String appKind, List usages, String containerProgId, String queryClause, ActionGrouping grouping) {

        boolean useQueryClause = (null != queryClause) && (queryClause.length() > 0);

        StringBuffer subClauseApp = new StringBuffer();
        String ids = grouping.getActionIdsString(usages, appKind, containerProgId);
        if (ids == null) {
            return null;
        }
        boolean useIds = ids.length() > 0;

        if (useIds) {
            subClauseApp.append("SI_ID IN (");
            subClauseApp.append(ids);
            subClauseApp.append(")");
        }

        StringBuffer subClause = new StringBuffer();

        if (wrapForCdp) {
            subClause.append("(\"");
        }

        subClause.append(subClauseApp);

        if (useQueryClause) {
            if (useIds) {
                subClause.append(" AND (" + queryClause + ")");
            }
            else {
                subClause.append("(" + queryClause + ")");
            }
        }

        if (wrapForCdp) {
            subClause.append("\")");
        }

        return subClause.toString();
    }

    /**
	 * Writes a page that calls the parent's submitNext function, if it exists.
	 * 
	 * @param response
	 * @throws IOException
	 */
    public static void callParentSubmitNext(HttpServletResponse response) throws IOException {
        response.resetBuffer();
        response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_OK);

        PrintWriter out = response.getWriter();

        out.print("<html><head>");
        out.print("<script type='text/javascript'>");
        out.print("if (parent.submitNext) { parent.submitNext(); }");
        out.print("</script></head>");
        out.print("<body></body>");
        out.print("</html>");

        response.flushBuffer();
    }

    /**
	 * 
	 * @param actionSeq:
	 *            action sequence data
	 * @return the actionSet help Url which contain Url info for each action in
	 *         the request action sequence data
	 * @throws SDKException
	 */
    public static String generateSPASHelpUrl(ActionSequence actionSeq) throws SDKException {

        String helpUrl = "/PlatformServices/jsp/Shared_ActionSetHelp/actionSetHelp.jsp?help=" + actionSeq.actionSet().getHelpUrl() + "&";

        List actions = Arrays.asList(actionSeq.actionsInSet());
        Iterator i = actions.iterator();
        while (i.hasNext()) {
            IActionSequenceElement ele = (IActionSequenceElement) i.next();
            if ((ele.getEffectiveHelpUrl() != null) && !"".equals(ele.getEffectiveHelpUrl())) {
                helpUrl += "help=" + ele.getEffectiveContextPath() + ele.getEffectiveHelpUrl() + "&";
            }
        }
        helpUrl = helpUrl.substring(0, helpUrl.length() - 1);
        return helpUrl;

    }

    /**
	 * This is the helper method to write the action parameters of the request
	 * and the given inputs as a group of hidden html inputs.
	 * 
	 * @param request
	 *            The HttpServletRequest
	 * @param hiddenInputsToRender
	 *            set of parameters that need to go as input parameters into
	 *            the helper pages; they replace the request's parameters of the
	 *            same name
	 * @return the hidden html inputs.
	 */
    public static String renderParameters(HttpServletRequest request, Map hiddenInputsToRender) {
        StringBuffer parameterString = new StringBuffer();

        for (Iterator paramNames = ACTION_PARAMETERS.iterator(); paramNames.hasNext();) {
            String name = (String) paramNames.next();

            if ((hiddenInputsToRender != null && hiddenInputsToRender.containsKey(name)) || request.getParameter(name) == null || "".equals(request.getParameter(name))) {
            	continue;
			}

            // If this is the session parameter and it's in a cookie, don't include it on the URL
            // We don't enforce the cookie path, because the cookie will simply be ignored if
            // it doesn't apply.
            if(name.equals(ActionHelper.SESSION_PARAM) && getSessionCookie(request) != null) {
            	continue;
            }

            // encode parameters
            parameterString.append("<input type=\"hidden\" name=\"" + Encoder.encodeHTML(name) + "\" ");
            parameterString.append("value=\"" + Encoder.encodeHTML(request.getParameter(name)) + "\"" + ">\n");
        }

        if (hiddenInputsToRender == null)
            return parameterString.toString();

        for (Iterator paramNames = hiddenInputsToRender.keySet().iterator(); paramNames.hasNext();) {
            String name = (String) paramNames.next();

            parameterString.append("<input type=\"hidden\" name=\"" + Encoder.encodeHTML(name) + "\" ");
            parameterString.append("value=\"" + (null == hiddenInputsToRender.get(name) ? "" : Encoder.encodeHTML((hiddenInputsToRender.get(name)).toString())) + "\"" + ">\n");

        }
        return parameterString.toString();
    }

    /**
	 * This is the helper method to collect the action parameters of the
	 * request together with the given extra parameters.
	 * 
	 * @param request
	 *            The HttpServletRequest
	 * @param extraParameters
	 *            extra parameters; they replace the request's parameters of
	 *            the same name
	 * @return the Map object containing the parameters.
	 */
    public static Map createParameterMap(HttpServletRequest request, Map extraParameters) {
        Map parameterMap = new HashMap();

        for (Iterator paramNames = ACTION_PARAMETERS.iterator(); paramNames.hasNext();) {
            String name = (String) paramNames.next();

            if ((extraParameters != null && extraParameters.containsKey(name)) || request.getParameter(name) == null || "".equals(request.getParameter(name))) {
            	continue;
			}

            // If this is the session parameter and it's in a cookie, don't include it on the URL
            // We don't enforce the cookie path, because the cookie will simply be ignored if
            // it doesn't apply.
            if(name.equals(ActionHelper.SESSION_PARAM) && getSessionCookie(request) != null) {
            	continue;
            }

            parameterMap.put(name, request.getParameter(name));
        }

        if (extraParameters == null)
            return parameterMap;

        parameterMap.putAll(extraParameters);

        return parameterMap;
    }

    /**
	 * This method retrieves an ActionData InfoObject based on the action name
	 * 
	 * @param actionName
	 *            The name of the action to be retrieved
	 * @param infoStore
	 *            The InfoStore that is used to retrieve the object
	 * @return A ActionData object that is generated from the retrieved info
	 *         object. Null if no info object matching the name is found or null
	 *         if no action data can be found in the object.
	 * @throws SDKException
	 *             Errors occurred in the SDK
	 */
    public static IActionData getActionDataByName(String actionName, IInfoStore infoStore) throws SDKException {
        ActionData data = null;

        if (actionName != null && !"".equals(actionName.trim())) {
            String query = "SELECT SI_AVAILABLE_GEN_ACTIONS FROM CI_APPOBJECTS, CI_SYSTEMOBJECTS, CI_INFOOBJECTS WHERE SI_NAME = '" + actionName + "' AND SI_KIND IN ('ClientAction', 'ClientActionSet')";
            IInfoObjects infoObjs = infoStore.query(query);
            if (infoObjs.size() > 0) {
                IInfoObject obj = (IInfoObject) infoObjs.get(0);
                Property src = (Property) obj.properties().getProperty(PropertyIDs.SI_AVAILABLE_GEN_ACTIONS);
                PropertyArrayHelper srcBagHelper = new PropertyArrayHelper(src.getPropertyBag(), PropertyIDs.SI_TOTAL);
                if (srcBagHelper.size() > 0) {
                    data = new ActionData((IProperties) srcBagHelper.get(0));
                }
            }
        }
        return data;
    }

    /**
	 * This method retrieves the URL and ID of the action data passed in.
	 * 
	 * @param actionData
	 *            The current ActionData object
	 * @param infoStore
	 *            The Infostore
	 * @return A List with the context path and url as the first element and
	 *         the ID at the second position.
	 * @throws SDKException
	 *             Errors occurred in the SDK
	 */
    public static List getFirstActionInfoFromActionData(IActionData actionData, IInfoStore infoStore) throws SDKException {
        List urlAndId = new ArrayList();

            urlAndId.add(actionData.getContextPath()+actionData.getUrl());
            urlAndId.add(new Integer(actionData.getID()));
    
        return urlAndId;
    }

    /**
	 * Retrieves a map with the first action information for all the cuids
	 * passed in.
	 * 
	 * @param cuids
	 *            A list of cuids to retrieve information for
	 * @param infoStore
	 *            The infostore used to retrieve the information
	 * @return A map with the calling cuid as the key, and a List object as
	 *         value. The List will contain the action url as the first element
	 *         and the Action Object ID. Returns null if the list of cuids is
	 *         null or empty.
	 * @throws SDKException
	 *             Errors occurred in the SDK
	 */
    public static Map getFirstActionInfoByCuids(List cuids, IInfoStore infoStore) throws SDKException {
        if (cuids == null || cuids.size() < 1) {
            return null;
        }

        Map data = new HashMap();
        String actionCuids = "";

        // get the calling action action cuids
        Iterator iter = cuids.iterator();
        while (iter.hasNext()) {

            actionCuids += "'" + iter.next().toString() + "' ,";
        }
        actionCuids = actionCuids.substring(0, actionCuids.length() - 1);

        IInfoObjects objs = null;
        IInfoObject obj = null;
        IActionData actionData = null;

        // construct the query
        String props = "SI_ID, " + "SI_CUID, " + "SI_NAME, " + "SI_KIND, " + "SI_PROGID, " + "SI_APPLIED_PROPERTIES";
        String query = "SELECT " + props + " FROM CI_APPOBJECTS, CI_SYSTEMOBJECTS, CI_INFOOBJECTS WHERE SI_CUID IN (" + actionCuids + ")";
        objs = infoStore.query(query);
        for (int i = 0; i < objs.size(); i++) {
            obj = (IInfoObject) objs.get(i);
            actionData = new ActionData(obj.properties());

            List urlAndId = new ArrayList();

            urlAndId.add(actionData.getContextPath()+actionData.getUrl());
            urlAndId.add(new Integer(actionData.getID()));

            data.put(obj.getCUID(), urlAndId);
        }

        return data;
    }

    /**
	 * This method retrieves the first action URl from the actions available
	 * actions on the object that is of type passed in.
	 * 
	 * @param actionType
	 *            The string representation of the url ("chartStyle","chartType")
	 * @param objId
	 *            The object Id to retrieve the actions from
	 * @param infoStore
	 *            The infostore used to retrieve the actions
	 * @return A List with the first url as the first element and the ID at the
	 *         second position. Null if no such action is found.
	 * @throws SDKException
	 *             Errors occurred in the SDK
	 */
    public static List getFirstActionInfoByActionType(String actionType, int objId, IInfoStore infoStore) throws SDKException {
        if (actionType != null && !actionType.equals("")) {
            IInfoObjects objs = null;
            IInfoObject obj = null;
            IActionData actionData = null;
            String query = "SELECT SI_AVAILABLE_OBJ_ACTIONS ( \"SI_APPLIED_PROPERTIES.SI_ACTION_TYPE='" + actionType + "'\" ) "
                           + " FROM CI_INFOOBJECTS, CI_APPOBJECTS, CI_SYSTEMOBJECTS WHERE SI_ID IN ("+objId+")";
            objs = infoStore.query(query);
            for (int i = 0; i < objs.size(); i++) {
                obj = (IInfoObject) objs.get(i);
                Property src = (Property) obj.properties().getProperty(PropertyIDs.SI_AVAILABLE_OBJ_ACTIONS);
                PropertyArrayHelper srcBagHelper = new PropertyArrayHelper(src.getPropertyBag(), PropertyIDs.SI_TOTAL);
                IProperties actionDataProp = null;
                Iterator itr = srcBagHelper.iterator();
                if (itr.hasNext()) {
                    actionDataProp = (IProperties) itr.next();
                    actionData = new ActionData(actionDataProp);
                    List urlAndId = new ArrayList();
                    urlAndId.add(actionData.getContextPath()+actionData.getUrl());
                    urlAndId.add(new Integer(actionData.getID()));
                    return urlAndId;
                }
            }
        }
        return null;
    }

    /**
	 * Generates a cancel button with a hooked action handler using javascript.
	 * 
	 * @param locale:
	 *            The cancel button locale information
	 * @param objectID:
	 *            The object id, usually will be the container id
	 * @param OKHandler:
	 *            The javascript function to call when clicking on the OK button
	 * @param CancelHandler:
	 *            The javascript function to call when clicking on the Cancel
	 *            button
	 * @param bShow:
	 *            Specify whether to show or hide the button
	 */

    public static String generateCancelButton(Locale locale, String objectID, String OKHandler, String CancelHandler, boolean bShow) throws IOException {
        String cancelButton = "";
        if (bShow) {
            String localizedCancelText;
            String localizedMessage;
            ResourceBundle bundle = null;
            bundle = ResourceBundle.getBundle(RESOURCE_BUNDLE, locale);

            localizedCancelText = bundle.getString("common.button.cancel");
            localizedMessage = bundle.getString("common.confirmation.message");
            cancelButton += "<input type=\"button\" class=\"inputButton\" ";
            cancelButton += "id=\"" + Encoder.encodeJS(objectID) + "\" ";
            cancelButton += "value=\"" + Encoder.encodeJS(localizedCancelText) + "\" ";
            cancelButton += "onClick=\"{";
            cancelButton += "var msg = '" + Encoder.encodeJS(localizedMessage) + "';";

            // If the "cancelButtonConfirm" callback is defined, let's use it.
            cancelButton += "var confirmFunction = findCallback(\'cancelButtonConfirm\');";
            cancelButton += "if(confirmFunction == null) { confirmFunction = confirm };";

            cancelButton += "var result = confirmFunction(msg);";
            cancelButton += "if(result) {";
            cancelButton += OKHandler + "();}";
            if ((null != CancelHandler) && (CancelHandler.length() > 0)) {
                cancelButton += "else {" + CancelHandler + "();}";
            }
            cancelButton += "}\">";
        }
        return cancelButton;
    }

    /**
	 * Generates an apply button. This button will always be enabled.
	 * 
	 * @param locale
	 * @param objectID
	 * @param applyHandler
	 * @param bShow
	 * @return
	 * @throws IOException
	 */

    public static String generateApplyButton(Locale locale, String objectID, String applyHandler, boolean bShow) throws IOException {
        return generateApplyButton(locale, objectID, applyHandler, bShow, true);
    }

    /**
	 * Generates an apply button and optionally sets it to enabled/disabled.
	 * 
	 * @param locale:
	 *            The apply button locale information
	 * @param objectID:
	 *            The object id, usually will be the container id
	 * @param applyHandler:
	 *            The javascript function to call when clicking on the Apply
	 *            button
	 * @param bShow:
	 *            Specify whether to show or hide the button
	 * @param bEnable:
	 *            Specify whether the button is enabled
	 */

    public static String generateApplyButton(Locale locale, String objectID, String applyHandler, boolean bShow, boolean bEnable) throws IOException {
        String applyButton = "";
        if (bShow) {
            String localizedApplyText;
            ResourceBundle bundle = null;
            bundle = ResourceBundle.getBundle(RESOURCE_BUNDLE, locale);
            localizedApplyText = bundle.getString("common.button.apply");

            applyButton += "<input type=\"button\" class=\"inputButton\" ";
            applyButton += "id=\"" + Encoder.encodeJS(objectID) + "\" ";
            applyButton += "value=\"" + Encoder.encodeJS(localizedApplyText) + "\" ";
            if (!bEnable) {
                applyButton += "disabled ";
            }
            applyButton += "onClick=\"javascript:" + applyHandler + "()\"/>";
        }
        return applyButton;
    }
}
