/*
 * Builds the localized error text for a failed CSRF token check and reports it in one of two ways:
 * by throwing a ServletException, or, when a response is given, by sending HTTP 403 with that
 * text. Both handleException overloads go through getException. getException takes three message
 * parts from the Strings bundle via getResourceString, joins them with the URI, token and detail
 * message, and logs the result at warn level.
 */
package com.torvevia.webutil.boetrustguard;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.webutil.ClientUtils;
import com.torvevia.webutil.clientaction.ActionHelper;
import com.crystaldecisions.sdk.exception.SDKException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class to keep the various errors of the CSRF token handling in one location.
 */
public class CSRFExceptionHandler implements Serializable {

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 7416299143448012778L;

    /**
     * Logger used in error.
     */
    private static ILogger LOG = LoggerManager.getLogger(CSRFExceptionHandler.class);

    /**
     * Handles the message for an exception.
     *
     * @param tokenValue
     *                value of the token
     * @param message
     *                message to report
     * @param uri
     *                URI of service
     * @throws ServletException
     *                 always
     */
    public static void handleException(final String tokenValue, final String message, final String uri) throws ServletException {
        // With no request and no response, the five-argument form throws, and its text is built in
        // the US locale.
        handleException(tokenValue, message, uri, null, null);
    }

    /**
     * With a response, the error is sent as a 403 and the method returns normally instead of
     * throwing; sendError commits the response, so the caller should not write to it afterwards.
     */
    public static void handleException(final String tokenValue, final String message, final String uri, HttpServletRequest request, HttpServletResponse response) throws ServletException {
        if (null == response) {
            throw getException(tokenValue, message, uri, request);

        } else {
            ServletException e = getException(tokenValue, message, uri, request);
            try {
                // The built exception is used only for its message here and is never thrown on
                // this path.
                response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
            } catch (IOException e1) {
                // An IOException from sendError is logged and swallowed, so the caller is not told
                // that the 403 was not sent.
                LOG.warn("Cannot send token expire message", e1);
            }
        }
    }

    /**
     * Gets the message for an exception.
     *
     * @param tokenValue
     *                value of the token
     * @param message
     *                message to report
     * @param uri
     *                URI of service
     * @return the servlet exception
     */
    public static ServletException getException(final String tokenValue, final String message, final String uri) {
        // Without a request, all three message parts resolve in the US locale.
        return getException(tokenValue, message, uri, null);
    }

    public static ServletException getException(final String tokenValue, final String message, final String uri, HttpServletRequest request) {

        String tokenInvalid = getResourceString("csrfTokenCreationFailed", request);
        String msg = getResourceString("csrfTokenCreationFailedMessage", request);
        String val = getResourceString("csrfTokenCreationFailedValue", request);
        // Example: if the three keys resolve to A, B and C, with uri /x, token t and message m,
        // the text is A[/x] C [t] B[m]; a null token or message is appended as null.
        String exceptionMessage = new StringBuffer().append(tokenInvalid).append("[").append(uri).append("] ").append(val).append(" [").append(tokenValue).append("] ").append(msg).append(
                "[").append(message).append("]").toString();
        // Every exception built here is logged once at warn level, including those that
        // handleException later sends as a 403.
        LOG.warn(exceptionMessage);
        return new ServletException(exceptionMessage);
    }

    public static String getResourceString(final String key, HttpServletRequest request) {
        Locale prodLocale = Locale.US;
        // The locale lookup needs both the request and its enterprise session; any SDKException
        // leaves the US locale in place.
        if (null != request) {
            try {
                prodLocale = ActionHelper.getLocale(request, ActionHelper.getEnterpriseSession(request));
            } catch (SDKException sdke) {
                LOG.warn("Locale lookup failed.  Using US locale", sdke);
            }
        }

        // This placeholder is returned when the key is missing, e.g. key csrfTokenCreationFailed
        // yields ???csrfTokenCreationFailed???, so a lost string shows up in the message instead
        // of failing.
        String result = new StringBuffer().append("???").append(key).append("???").toString();

        try {
            result = ClientUtils.getBundle("com.torvevia.webutil.jsf.Strings", prodLocale).getString(key);
        } catch (MissingResourceException exc) {
            LOG.warn(new StringBuffer().append("missing resource [").append(key).append("]").toString(), exc);
        }

        return result;
    }

}
