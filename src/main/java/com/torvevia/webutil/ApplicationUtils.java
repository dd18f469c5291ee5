package com.torvevia.webutil;

import com.crystaldecisions.sdk.exception.SDKException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Contains several application utilities
 */
public class ApplicationUtils {
    /***************************** Class Members ***********************************/
    /**
     * cookie default path
     */
    protected static final String COOKIE_DFLT_PATH = "/";

	/***************************** Class Methods ***********************************/
	public ApplicationUtils() {};
	
	/**
	 * Sets the given request up to use cookies to manage the BO Session.
	 *
	 * Sets the BO Session in a cookie named [appKind]ses
	 *
	 * @param request - the HttpServlet request
	 * @param response - the HttpServlet response
	 * @param newSes - the BO Session
	 */
    public static boolean setEnterpriseSessionToCookie(final HttpServletRequest request, final HttpServletResponse response, final String newSes)
		throws SDKException, IOException {

		// Secure state
		boolean secure = false;
    	// The Secure attribute is added only for https requests. Over plain http the cookie is
    	// sent without it.
    	if ("https".equalsIgnoreCase(request.getScheme())) {
			secure = true;
		}

    	// The name is the appKind request parameter plus "ses". If appKind is absent, the name
    	// becomes "nullses".
    	String cookieName = new StringBuffer()
	    	.append(request.getParameter("appKind"))
	    	.append("ses")
	    	.toString();
    	// A lifetime of 0 makes a session cookie with no Expires. A name that is not a token
    	// throws IllegalArgumentException.
    	CookieHelper.addHttpOnlyCookie(response, cookieName, Encoder.encodeCookie(newSes), COOKIE_DFLT_PATH, 0, secure);
    	return true;
    }

}
