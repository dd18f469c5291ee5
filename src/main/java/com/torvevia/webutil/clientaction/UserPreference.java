package com.torvevia.webutil.clientaction;

import com.torvevia.webutil.Encoder;

import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps user preferences in one query parameter (named "pref" by default) as "key=value" pairs,
 * each followed by ";".
 */
public class UserPreference 
{	
	private static final String USER_PREF_MAX_PAGE_OBJECTS_URE = "maxOpageU";
	private static final String USER_PREF_MAX_PAGE_OBJECTS_URE_TREE = "maxOpageUt";	
	private static final String USER_PREF_MAX_PAGE_OBJECTS_CONTROL = "maxOpageC";
	private static final String USER_PREF_TIMEZONE = "tz";
	private static final String USER_PREF_MEASURING_UNIT = "mUnit";
	private static final String USER_PREF_SHOWFILTERS = "showFilters";
	private static final String USER_PREF_SMTPFROM = "smtpFrom";
	
	private static final String USER_PREF_PROMPT_FOR_UNSAVED_DATA = "promptForUnsavedData";
	protected static final String USER_PREFERENCE_MARKER = ";";
	
	public static String getUserPrefParameter( HttpServletRequest oRequest
			                                  ,String pref_parameter) {
		
		return getUserPrefParameter(oRequest, "pref",pref_parameter);
	}
	
	public static String getUserPrefParameter( HttpServletRequest oRequest
                                              ,String queryParam
                                              ,String pref_parameter) {

	    // initialize to the empty string, so that it doesn't 
	// have to be done later
	String prefval = "";
	String queryValue = oRequest.getParameter(queryParam);
	// Returns null when the parameter is missing or empty, but "" when it is present and no pair
	// matches the requested name.
	if (queryValue == null || queryValue.equals("")) {
		//no pref exists, return the default.
		return null;
	} else {
		if (queryValue.length() > 0) {
		  StringTokenizer st =
			  new StringTokenizer(queryValue, UserPreference.USER_PREFERENCE_MARKER);
		  while (st.hasMoreTokens()) {
			  String nextToken = st.nextToken();
			  // The first token that starts with the name and "=" is taken. The value starts after
			  // the name's length plus one for "=", so "tz=UTC" with "tz" gives "UTC".
			  if (nextToken.startsWith(pref_parameter + "=")) {
			  	prefval = nextToken.substring(pref_parameter.length() + 1,
				  				    nextToken.length());
			  	break;
			  }
		  }
		} 
	}
	  return prefval;
	}
	
	/**
	 * Gets the user preferences (as stored in the URL) as a UserPreferenceData
	 */
	public static UserPreferenceData getUserPrefParameters(HttpServletRequest oRequest) {
		return getUserPrefParameters(oRequest, "pref");
	}
	
	/**
	 * Gets the user preferences (as stored in the URL) as a UserPreferenceData
	 */
	public static UserPreferenceData getUserPrefParameters(HttpServletRequest oRequest, String queryParam) {
		return constructUserPreferenceData(oRequest.getParameter(queryParam));
	}
	
	/**
	 * Gets the user preferences as stored in the URL
	 * @param upData
	 * @return The URL encoded for use in query strings
	 */
	public static String constructQueryParameter (UserPreferenceData upData) {
		// The value holds "=" and ";", so it is URL-encoded before it is put into a query string.
		return "pref=" + Encoder.encodeURL(UserPreference.constructQueryParameterValue(upData));
	}
	
	/**
	 * Constructs the user preference string
	 * @param upData
	 * @return A String	representing the UserPreferenceData
	 */
	public static String constructQueryParameterValue (UserPreferenceData upData) {
		// Null string fields are left out, but the three booleans are always written. Every pair
		// ends with ";", so the result ends with ";", which StringTokenizer skips on the way back,
		// e.g.
		// "maxOpageU=15;tz=UTC;mUnit=inch;showFilters=true;smtpFrom=true;promptForUnsavedData=true;".
		StringBuffer prefParameter = new StringBuffer();
		
		if (upData.getMax_Page_Objects_Ure() != null) {
			prefParameter.append(USER_PREF_MAX_PAGE_OBJECTS_URE);
			prefParameter.append("=");
			prefParameter.append(upData.getMax_Page_Objects_Ure());
			prefParameter.append(UserPreference.USER_PREFERENCE_MARKER);
		}
		
		if (upData.getMax_Page_Objects_Ure_Tree() != null) {
			prefParameter.append(USER_PREF_MAX_PAGE_OBJECTS_URE_TREE);
			prefParameter.append("=");
			prefParameter.append(upData.getMax_Page_Objects_Ure_Tree());
			prefParameter.append(UserPreference.USER_PREFERENCE_MARKER);
		}
		
		if (upData.getMax_Page_Objects_Control() != null) {
			prefParameter.append(USER_PREF_MAX_PAGE_OBJECTS_CONTROL);
			prefParameter.append("=");
			prefParameter.append(upData.getMax_Page_Objects_Control());
			prefParameter.append(UserPreference.USER_PREFERENCE_MARKER);
		}
		
		if (upData.getTheTimeZone() != null) {
			prefParameter.append(USER_PREF_TIMEZONE);
			prefParameter.append("=");
			prefParameter.append(upData.getTheTimeZone());
			prefParameter.append(UserPreference.USER_PREFERENCE_MARKER);
		}

		if (upData.getMeasuring_Unit() != null) {
			prefParameter.append(USER_PREF_MEASURING_UNIT);
			prefParameter.append( "=");
			prefParameter.append( upData.getMeasuring_Unit());
			prefParameter.append( UserPreference.USER_PREFERENCE_MARKER);
		}

		prefParameter.append( USER_PREF_SHOWFILTERS);
		prefParameter.append( "=");
		prefParameter.append( upData.isShowFilters());
		prefParameter.append( UserPreference.USER_PREFERENCE_MARKER);

		prefParameter.append( USER_PREF_SMTPFROM);
		prefParameter.append( "=");
		prefParameter.append( upData.isSMTPFrom());
		prefParameter.append( UserPreference.USER_PREFERENCE_MARKER);
		
		prefParameter.append( USER_PREF_PROMPT_FOR_UNSAVED_DATA);
		prefParameter.append( "=");
		
		prefParameter.append( upData.getPromptForUnsavedData());
		prefParameter.append( UserPreference.USER_PREFERENCE_MARKER);

		return prefParameter.toString();
	}
	
	/**
	 * Constructs a UserPreferenceData from a preference query parameter value
	 * @param pref_parameter The preference query parameter value
	 */
	public static UserPreferenceData constructUserPreferenceData(String pref_parameter) {
		// Starts from the defaults, so keys that are absent, unknown or empty leave the default
		// value in place.
		UserPreferenceData upData = new UserPreferenceData();
		
	    String value = null;
	    String key = null;
	    if (pref_parameter != null && pref_parameter.length() > 0) {
	      StringTokenizer st1 = new StringTokenizer(pref_parameter,
	          UserPreference.USER_PREFERENCE_MARKER);
	      while (st1.hasMoreTokens()) {
	        String nextToken = st1.nextToken();
	        // Every token must contain "="; for a token without one, indexOf gives -1 and
	        // substring throws StringIndexOutOfBoundsException.
	        key = nextToken.substring(0, nextToken.indexOf('='));
	        int index = nextToken.indexOf(key);
	        if (index == 0) {
	          value = nextToken.substring(key.length() + 1, nextToken.length());

	          if (key.equals(USER_PREF_MAX_PAGE_OBJECTS_URE) && value.length() > 0) {
	            upData.setMax_Page_Objects_Ure(value);
	          } else if (key.equals(USER_PREF_MAX_PAGE_OBJECTS_URE_TREE) && value.length() > 0) {
	            upData.setMax_Page_Objects_Ure_Tree(value);
	          } else if (key.equals(USER_PREF_MAX_PAGE_OBJECTS_CONTROL) && value.length() > 0) {
		        upData.setMax_Page_Objects_Control(value);
	          } else if (key.equals(USER_PREF_TIMEZONE) && value.length() > 0) {
			        upData.setTheTimeZone(value);
	          } else if (key.equals(USER_PREF_MEASURING_UNIT) && value.length() > 0) {
	        	    upData.setMeasuring_Unit(value);
	          } else if (key.equals(USER_PREF_SHOWFILTERS) && value.length() > 0) {
	        	    // Boolean.valueOf ignores case, so "TRUE" also gives true.
	        	    upData.setShowFilters(Boolean.valueOf(value));
	          } else if (key.equals(USER_PREF_SMTPFROM) && value.length() > 0) {
	        	// This is a case-sensitive match: "TRUE" sets false here, unlike the other two
	        	// flags.
	        	if ( value.equals( "true"))
	        	    upData.setSMTPFrom(true);
	        	else
	        	    upData.setSMTPFrom(false);
	          } else if (key.equals(USER_PREF_PROMPT_FOR_UNSAVED_DATA) && value.length() >0 ) {
	        	  upData.setPromptForUnsavedData(Boolean.valueOf(value));
	          }
	        }
	      }
	    }
	    return upData;
	}
	
	/**
	 * Parses a  preference query parameter value and returns a Map of key/value strings 
	 * @param prefs The  preference query parameter value
	 * @return a Map of key/value strings
	 */
	public static Map parsePreferencesString (String prefs) {
		// This format splits on "&" and "=", not on the ";" marker. A pair is kept only if it
		// splits into exactly two parts, so "a=" and "a=b=c" are dropped. A later duplicate key
		// overwrites the earlier one.
		Hashtable prefsMap = new Hashtable();
		if ( prefs != null ) {
			StringTokenizer st = new StringTokenizer( prefs, "&");
			while (st.hasMoreTokens()) {
				String parametersString = st.nextToken();
				StringTokenizer parameterString = new StringTokenizer( parametersString, "=");
				if ( parameterString.countTokens() == 2) {
					String key = parameterString.nextToken();
					String value = parameterString.nextToken();

					prefsMap.put(key, value);
				}
			}			
		}
		
		return prefsMap;				
	}
}
