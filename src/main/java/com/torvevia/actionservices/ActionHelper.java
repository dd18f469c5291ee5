package com.torvevia.actionservices;

import com.torvevia.webutil.Encoder;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.security.IUserInfo;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Contains a group of helper routines for use with handling actions in the SDK.
 */
public class ActionHelper
{
	public static final String SESSION_PARAM             = "session";
	public static final String APP_KIND_PARAM            = "appKind";
	public static final String APP_SERVICE_URL_PARAM     = "applicationService";
	public static final String TEMPOBJID_PARAM           = "tempObjId";
	public static final String LOCALE_PARAM              = "locale";
	public static final String ACTION_ID_PARAM           = "actionId";
	public static final String WIZARD_TYPE               = "wizardType";
	public static final String WIZARD_ID                 = "wizardId";
	public static final String CONTEXT_PATH_PARAM        = "contextPath";

	public static final String OBJID_PARAM               = "objId";
	public static final String INITDELTA_PARAM           = "initDelta";
	public static final String APP_ERRBACKURL_PARAM      = "appErrBackUrl";

	public static final Integer WEB_REQUEST_PARAMETERS    = PropertyIDs.SI_WEB_REQUEST_PARAMETERS;

	public static final String ENT_SESSION_KEY            = "ENT_SESSION";
	public static final String SER_SESSION_KEY            = "SER_SESSION";

	public static final String PLACEHOLDER_MARKER        = "$";
	public static final String LIST_SEPARATOR            = ",";

   public static final List CONTEXT_TYPES = Collections.unmodifiableList(Arrays.asList(new String[]
   {
      "none",
      "singlepage",
      "multipage"
   }));
   
   public static final List ACTION_PARAMETERS = Collections.unmodifiableList(Arrays.asList(new String[]
   {
   	SESSION_PARAM,
   	OBJID_PARAM,
   	WIZARD_TYPE,
   	WIZARD_ID,
      APP_KIND_PARAM,
   	TEMPOBJID_PARAM,
   	INITDELTA_PARAM,
   	APP_SERVICE_URL_PARAM,
		ACTION_ID_PARAM
   }));

	/**
	 * Convenience method to get and cache the IEnterpriseSession
	 * @param request HttpServletRequest
	 * @return IEnterpriseSession
	 */
	public static IEnterpriseSession getEnterpriseSession(HttpServletRequest request)
		throws SDKException
	{
		HttpSession session = request.getSession();

		String appKind = request.getParameter(APP_KIND_PARAM);
		String serializedSession = request.getParameter(SESSION_PARAM);
		String savedSerializedSession = (String) session.getAttribute(appKind + SER_SESSION_KEY);

		IEnterpriseSession entSession = null;
		if (serializedSession != null)
		{
			if (serializedSession.equals(savedSerializedSession))
			{
				entSession = (IEnterpriseSession) session.getAttribute(appKind + ENT_SESSION_KEY);
			}
		}
		if (entSession == null)
		{
			entSession = CrystalEnterprise.getSessionMgr().getSession(serializedSession);
			session.setAttribute(appKind + SER_SESSION_KEY, serializedSession);
			session.setAttribute(appKind + ENT_SESSION_KEY, entSession);
		}
		return entSession;
	}

	public static String getParameter(HttpServletRequest request, IInfoObject tempObj, String paramName)
	{
		String ret = null;
		String[] paramArr = getParameters(request, tempObj, paramName);
		if (paramArr != null && paramArr.length > 0)
		{
			ret = paramArr[0];
		}
		return ret;
	}

	public static String[] getParameters(HttpServletRequest request, IInfoObject tempObj, String paramName)
	{
		String[] value = request.getParameterValues(paramName);

		if (value == null)
		{
			// If we didn't find it on the request, let's go looking for the value on the tempObj
			if (tempObj != null)
			{
				IProperty prop = tempObj.properties().getProperty(WEB_REQUEST_PARAMETERS);
				if (prop != null)
				{
					IProperties requestProps = (IProperties) prop.getValue();
					prop = requestProps.getProperty(paramName);
					if (prop != null)
					{
						if (prop.isContainer())
						{
							IProperties paramProps = (IProperties) prop.getValue();
							IProperty totalProp = paramProps.getProperty(PropertyIDs.SI_TOTAL);
							if (totalProp != null)
							{
								int total = ((Integer) totalProp.getValue()).intValue();
								value = new String[total];
								for (int i = 0; i < total; i++)
								{
									// stored values are numbered from 1
									value[i] = (String)paramProps.getProperty(
											Integer.toString(i + 1)).getValue();
								}
							}
						}
						else
						{
							value = new String[1];
							value[0] = (String)prop.getValue();
						}
					}
				}
			}
		}

		return value;
	}

	public static void copyRequestParamsToObject(HttpServletRequest request, IInfoStore iStore, IInfoObject obj)
	{
		IProperty prop = obj.properties().getProperty(WEB_REQUEST_PARAMETERS);
		if (prop == null)
		{
			IProperties props = iStore.newPropertyCollection();
			prop = obj.properties().add(WEB_REQUEST_PARAMETERS, props, 0x08000000);
		}
		IProperties requestProps = (IProperties)prop.getValue();
		requestProps.clear();
		Map requestMap = request.getParameterMap();
		Iterator mapItr = requestMap.entrySet().iterator();
		while(mapItr.hasNext())
		{
			Map.Entry entry = (Map.Entry)mapItr.next();
			String[] entryArr = (String[])entry.getValue();
			if (entryArr.length == 1)
			{
				requestProps.add(entry.getKey(), entryArr[0], 0);
			}
			else
			{
				IProperties props = iStore.newPropertyCollection();
				props.add(PropertyIDs.SI_TOTAL, new Integer(entryArr.length), 0);
				for(int i=0; i< entryArr.length; i++)
				{
					props.add(""+(i+1), entryArr[i], 0);
				}
				requestProps.add(entry.getKey(), props, 0x08000000);
			}
		}
	}

	public static void addRequestParam(String name, String value, IInfoStore iStore, IInfoObject obj)
	{
		IProperty prop = obj.properties().getProperty(WEB_REQUEST_PARAMETERS);
		if (prop == null)
		{
			IProperties props = iStore.newPropertyCollection();
			prop = obj.properties().add(WEB_REQUEST_PARAMETERS, props, 0x08000000);
		}
		IProperties requestProps = (IProperties)prop.getValue();
		requestProps.add(name, value, 0);
	}

	public List getActionsByType(IInfoStore iStore, String appKind, String type)
	{
		List actionList = new ArrayList();
		try
		{
			String qry = "SELECT * FROM CI_APPOBJECTS WHERE children(" +
						 "\"SI_NAME=\'Application-Action\'\", \"SI_KIND=\'"+escapeQueryValue(appKind)+"\'\") AND " +
						 "SI_APPLIED_PROPERTIES.SI_ACTION_TYPE=\'"+escapeQueryValue(type)+"\'";

			IInfoObjects actions = iStore.query(qry);

			for (int i=0;i<actions.size();i++){
				actionList.add(actions.get(i));
			}
		}
		catch (SDKException e)
		{
		}
		return actionList;
	}

	public List getActionsForObject(IInfoObject obj, IInfoStore iStore, String appKind)
	{
		List actionList = new ArrayList();
		try
		{
			String qry = "SELECT * FROM CI_APPOBJECTS WHERE children(" +
						 "\"SI_NAME=\'Application-Action\'\", \"SI_KIND=\'"+escapeQueryValue(appKind)+"\'\") AND " +
						 "children(\"SI_NAME=\'Plugin-Action\'\", \"SI_NAME=\'"+escapeQueryValue(obj.getProgID())+"\'\")";

			IInfoObjects actions = iStore.query(qry);

			for (int i=0;i<actions.size();i++){
				actionList.add(actions.get(i));
			}
		}
		catch (SDKException e)
		{
		}
		return actionList;
	}


	public Map getActionsForCollection(IInfoObjects objs, IInfoStore iStore, String appKind)
	{
		Map actionMap = new HashMap();
		try
		{
			// get the entire set of actions
			String qry = "SELECT * FROM CI_APPOBJECTS, CI_SYSTEMOBJECTS " +
						 "WHERE children(\"SI_NAME=\'Application-Action\'\", \"SI_KIND=\'"+escapeQueryValue(appKind)+"\'\") OR " +
						 "(SI_PARENTID = 27 AND NOT SI_PROGID = \'CrystalEnterprise.PluginAction\')";
			IInfoObjects actionsAndPlugins = iStore.query(qry);

			Map idMap = new HashMap();
			for(int j=0; j<actionsAndPlugins.size();j++){
				IInfoObject o = (IInfoObject)actionsAndPlugins.get(j);
				idMap.put(new Integer(o.getID()), o);
			}

			for (int i=0;i<objs.size();i++)
			{
				IInfoObject obj = (IInfoObject)objs.get(i);
				IProperties pluginActions = null;

				// get the plugin action
				for(int j=0; j<actionsAndPlugins.size();j++){
					IInfoObject plugin = (IInfoObject)actionsAndPlugins.get(j);
					if (plugin.getProgID().equals(obj.getProgID())){
						if (plugin.properties().getProperty(PropertyIDs.SI_PLUGIN_ACTIONS) != null){
							pluginActions = (IProperties)plugin.properties().getProperty(PropertyIDs.SI_PLUGIN_ACTIONS).getValue();
						}
						break;
					}
				}

				// now get pluginActions objects
				List actions = new ArrayList();

				for(int j=1; pluginActions != null && j<pluginActions.size();j++){
					Integer actionId = (Integer)pluginActions.getProperty(""+j).getValue();
					IInfoObject action = (IInfoObject)idMap.get(actionId);
					if (action != null){
						actions.add(action);
					}
				}

				actionMap.put(new Integer(obj.getID()), actions);
			}

		}
		catch (SDKException e)
		{
		}
		return actionMap;
	}

	/**
	 * Replaces place holders surrounded by the "$" marker with
	 * properties of obj belonging to them.
	 * @param url
	 * @param obj
	 * @return Returns the url with the place holders substituted
	 */
	public static String substituteUrlParams(String url, IInfoObject obj)
	{
		String finalUrl = url;
		if (obj != null)
		{
			// empty tokens are kept, so a placeholder at the start or next to another counts
			Iterator<String> tokens = Arrays.asList(url.split(Pattern.quote(PLACEHOLDER_MARKER), -1)).iterator();
			int i = 1;
			while (tokens.hasNext())
			{
				String token = tokens.next();
				if (i % 2 == 0) // Only measure the even tokens (the ones between the markers)
				{
					// Check that these tokens exist and are valid properties of obj
					IProperty prop = obj.properties().getProperty(token);
					if (prop != null)
					{
						// If they do, substitute them into the url
						String value = prop.getValue().toString();
						finalUrl = finalUrl.replace(PLACEHOLDER_MARKER+token+PLACEHOLDER_MARKER, value);
					}
				}
				i++;
			}
		}
		return finalUrl;
	}

	/**
	 * Examines the given session and determines the TimeZone to use
	 * @return Returns a TimeZone containing information about that timezone
	 */
	public static TimeZone getTimeZone(IEnterpriseSession es)
	{
		IUserInfo userInfo;
		try
		{
			userInfo = es.getUserInfo();
		}
		catch (SDKException e)
		{
			userInfo = null;
		}
		if (null != userInfo)
		{
			try
			{
				return userInfo.getTimeZone();
			}
			catch (com.crystaldecisions.sdk.exception.SDKException e)
			{}

		}
		// If there is no user info, or if any exception occurs while getting the timezone
		// return the default timezone
		return TimeZone.getDefault();
	}

	/**
	 * Given a string representing the locale, generates and returns the actual Locale
	 * object associated with locStr.
	 * @param locStr A string representing a Locale, eg en_US
	 * @return Locale
	 */
	public static Locale getLocaleFromString(String locStr)
	{
		// break out the string, splitting at "_"
		String language = "";
		String country = "";
		String variant = "";

		StringTokenizer strTok = new StringTokenizer(locStr, "_");

		if(strTok.hasMoreTokens())
			language = strTok.nextToken();
		if(strTok.hasMoreTokens())
			country = strTok.nextToken();
		if(strTok.hasMoreTokens())
			variant = strTok.nextToken();

		return new Locale(language, country, variant);
	}

	/**
	 * Determines the user's Locale, based on any passed-in request and locale info.  In order of preference,
	 * this function will:
	 * 1. check if the user passed in a LOCALE_PARAM request parameter, containing a locale string (e.g. en_US)
	 * 2. get the locale from the user info of the passed-in IEnterpriseSession, unless it is the default locale
	 * 3. get the locale from the HttpServletRequest
	 * @param es The current IEnterpriseSession
	 * @param request The HttpServletRequest
	 * @return Locale
	 */
	public static Locale getLocale(HttpServletRequest request, IEnterpriseSession es)
	{
		String locStr = request.getParameter(LOCALE_PARAM);
		if (locStr != null)
		{
			return getLocaleFromString(locStr);
		}
		else
		{
			if (es != null)
			{
				IUserInfo userInfo;
				try
				{
					userInfo = es.getUserInfo();
				}
				catch (SDKException e)
				{
					userInfo = null;
				}
				try
				{
					if (null != userInfo && !userInfo.isUserDefaultLocale())
					{
						return userInfo.getLocale();
					}
				}
				catch (com.crystaldecisions.sdk.exception.SDKException e)
				{}
			}
		}

		// If there is no user info, or if any exception occurs while getting the locale
		// return the locale from the request
		return request.getLocale();
	}

	/**
	 * Helper method to create an action URL by substituting properties from obj and
	 * including the HttpServletRequest's session, app kind, application service and temp object parameters.
	 * @param url
	 * @param obj
	 * @param request the current HttpServletRequest, containing the session parameter
	 * @return Returns a string representing a launch action URL for the current session and the action
	 */
	public static String createActionUrl(String url, IInfoObject obj, HttpServletRequest request)
	{
		String appService = request.getParameter(APP_SERVICE_URL_PARAM);
		String appKind = request.getParameter(APP_KIND_PARAM);
		String serSession = request.getParameter(SESSION_PARAM);
		String tempObjId = request.getParameter(TEMPOBJID_PARAM);

		return createActionUrl(url, obj, serSession, appKind, appService, tempObjId);
	}

	/**
	 * Helper method to create an action URL by substituting properties from obj and
	 * the other specified parameters
	 * @param url
	 * @param obj
	 * @param serializedSession the serialized session
	 * @param appKind the application kind
	 * @param appService this app's application service URL
	 * @param tempObjId this app's temporary object id
	 * @return Returns a string representing a launch action URL for the current session and the action
	 */
	public static String createActionUrl(String url, IInfoObject obj,
			String serializedSession, String appKind, String appService, String tempObjId)
	{
		String finalUrl = substituteUrlParams(url, obj);
		finalUrl += getQueryStrSep(finalUrl);
		finalUrl += SESSION_PARAM +"="+ Encoder.encodeURL(serializedSession);
		finalUrl += "&"+APP_KIND_PARAM +"="+ Encoder.encodeURL(appKind);
		finalUrl += "&"+APP_SERVICE_URL_PARAM +"="+Encoder.encodeURL(appService);
		if (tempObjId != null)
		{
			finalUrl += "&"+TEMPOBJID_PARAM +"="+tempObjId;
		}
		return finalUrl;
	}

	public static boolean scriptTagsDetected(String query)
	{
		return (query != null &&
			  (query.indexOf("</script>") >= 0 || query.indexOf("<script>") >= 0));
	}

	/**
	 * Returns the name HTML-encoded (null stays null).
	 * @param name the name to filter.
	 */
	public static String filterName(String name)
	{
		if (name == null)
		{
			return name;
		}
		
		return Encoder.encodeHTML(name);
	}

	/**
	 * Returns a relative path from the servlet folder to get to the mode specified by contextPath
	 * @param request the current HttpServletRequest, containing the page being loaded
	 * @param contextPath a string representing one of the modes listed in CONTEXT_TYPES
	 * @return Returns string representing a relative path leading to file of contextPath's mode
	 */
	public static String getContextPath(HttpServletRequest request, String contextPath)
	{
		StringBuffer result = new StringBuffer();
		result.append("..");
		String realContext = request.getContextPath();
		String realURI = request.getRequestURI();
		String path = contextPath + (realURI.substring(realURI.indexOf(realContext)+realContext.length()));
		String[] parts = path.split("/");
		for(int i=0; i<parts.length-3; i++)
		{
			result.append("/..");
		}
		return result.append(contextPath).toString();
	}

	private static String escapeQueryValue(String value)
	{
		if (value == null)
		{
			return null;
		}
		return value.replace("'", "''").replace("\"", "\"\"");
	}

	private static String getQueryStrSep(String inQueryStr)
	{
		if(null == inQueryStr)
		{
			return null;
		}
		else if(inQueryStr.length() == 0)
		{
			return "?";
		}
		else if(-1 == inQueryStr.indexOf('?'))
		{
			return "?";
		}
		else if('&' != inQueryStr.charAt(inQueryStr.length()-1))
		{
			return "&";
		}
		else
		{
			return "";
		}
	}

}
