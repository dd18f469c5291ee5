/*
 * Guards POST requests by requiring two request parameters. The first, bttokents, is a millisecond
 * timestamp that must fall inside an age window. The second, bttoken, must equal the value the
 * enterprise session's security session computes from getInputs() and that timestamp. Excluded
 * URLs, non-POST methods and paths under /ure/ pass straight through. A missing, unparsable or
 * stale timestamp gets a page that reloads the top window, while a failed token lookup or a
 * mismatch goes to handleException; only requests passing both checks continue down the chain.
 */
package com.torvevia.webutil.boetrustguard;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.webutil.PlatformFilterBase;
import com.torvevia.webutil.clientaction.ActionHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.internal.IEnterpriseSessionSecurity;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BOETrustFilter
 *
 * A servlet filter to validate the BO trust token
 *
 *
 */
public class BOETrustFilter extends PlatformFilterBase
{
    private static final ILogger LOG = LoggerManager.getLogger(BOETrustFilter.class);

    /**
     * Minimum age window for a timestamp; the window grows beyond this only when the session
     * timeout plus the buffer exceeds it.
     */
    protected static final long DELTA = (60L * 60L * 1000L); // 1 hour in milliseconds
    /**
     * Added to the session timeout before the result is compared with DELTA.
     */
    protected static final long SESSION_TIMEOUT_BUFFER = (15L * 60L * 1000L); // 15 minutes

    /**
     * Filters all incoming requests, calling getTrustedToken and comparing the value returned by it with what is expected. 
     */
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException,
        ServletException
    {
        // Runs the base class's filtering for every request before any exclusion below is tested.
        super.doFilter(request, response, chain);

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // Exclude urls
        if ((isExcludedUrl(request)) || !("POST".equalsIgnoreCase(httpRequest.getMethod()))
            || ((null != httpRequest.getPathInfo()) && httpRequest.getPathInfo().startsWith("/ure/")))
        {
            // Skipped requests are excluded URLs, any method other than POST (compared
            // case-insensitively) and path info beginning with /ure/. None of these is checked for
            // timestamp or token.
            chain.doFilter(request, response);
            return;
        }

        // check the timestamp - make sure we don't accept old requests
        String BOETrustTokenTimeStamp = "";
        boolean validTS = false;
        
        // A missing or empty value leaves validTS false, which leads to the expiry response below.
        BOETrustTokenTimeStamp = request.getParameter("bttokents");
        
        if (null != BOETrustTokenTimeStamp && BOETrustTokenTimeStamp.length() > 0)
        {
            long tsInMilliSeconds;
            try
            {
                // Expected as epoch milliseconds; a non-numeric value goes to the catch and is
                // reported with the parser's message.
                tsInMilliSeconds = Long.parseLong(BOETrustTokenTimeStamp);

                // it is possible that session timeout is less than 1 hour. Let's
                // refine delta with session timeout (plus
                // some buffer to account for clock difference).

                int sessionTimeout = httpRequest.getSession().getMaxInactiveInterval();
                // getMaxInactiveInterval is in seconds, and getSession() creates a session if none
                // exists. A negative interval (no timeout) gives a negative value here, so the max
                // below falls back to DELTA.
                sessionTimeout = sessionTimeout * 1000;

                // for session time out of 900 seconds, deltatimeout would
                // stay at DELTA (1 hour)
                long deltatimeout = Math.max(sessionTimeout + SESSION_TIMEOUT_BUFFER, DELTA);
                // Accepts when timestamp plus window is later than now. A 7200 s session gives
                // 7,200,000 + 900,000 = 8,100,000 ms, so a token up to 2 h 15 min old passes; a
                // 1800 s session gives 2,700,000, below DELTA, so the window stays one hour. Only
                // age is bounded, so a timestamp ahead of the clock also passes.
                if ((tsInMilliSeconds + deltatimeout) > Calendar.getInstance().getTimeInMillis())
                {
                    validTS = true;
                }
            }
            catch (NumberFormatException fe)
            {
                handleExpiryException(BOETrustTokenTimeStamp, fe.getMessage(), httpRequest.getRequestURI(), httpResponse);
                return;
            }
        }

        if (!validTS)
        {
            handleExpiryException(BOETrustTokenTimeStamp, "Invalid timestamp", httpRequest.getRequestURI(), httpResponse);
            return;
        }

        // Get token from the parameter
        String boeTrustTokenValue = request.getParameter("bttoken");

        String validatedBoeTrustToken = "";
        try
        {
           // The session returned by ActionHelper must also implement IEnterpriseSessionSecurity,
           // or this cast throws ClassCastException.
           IEnterpriseSessionSecurity enterpriseSession =(IEnterpriseSessionSecurity)ActionHelper.getEnterpriseSession(httpRequest);
            // The expected token depends on getInputs() and the raw timestamp string, so bttoken
            // only matches when it was produced from that same bttokents value.
            validatedBoeTrustToken = enterpriseSession.getSecuritySession().getTrustedToken(getInputs(), BOETrustTokenTimeStamp);
        }
        catch (SDKException se)
        {
            handleException(boeTrustTokenValue, se.getDetailMessage(), httpRequest.getRequestURI(), httpRequest, httpResponse);
            return;
        }

        /*
         * If boeTrustTokenValue does not match validatedBoeTrustToken, or if the boeTrustTokenValue is null then block the request.
         */
        if ((null == boeTrustTokenValue) || (!boeTrustTokenValue.equals(validatedBoeTrustToken)))
        {
            handleException(boeTrustTokenValue, "Invalid Token", httpRequest.getRequestURI(), httpRequest, httpResponse);
            return;
        }

        // Reached only after both the timestamp and token checks pass.
        chain.doFilter(request, response);
    }

    /**
     * Gets inputs, by returning an array containing an empty string.
     */
    protected String[] getInputs()
    {
        // Each call builds a new one-element array. A subclass can override getInputs to bind the
        // token to other values, which must match what produced the client's token.
        String[]  inputs = {""};
        return inputs;
    }

    
    /**
     * Handles token expiry exception by writing a response that includes Javascript to reload the top level window.
     */
    protected void handleExpiryException(String tokenTSValue, String msg, String uri, HttpServletResponse httpResponse)
    {
    	// Logs the URI and the raw timestamp; on the parse-failure path msg is the
    	// NumberFormatException message.
    	LOG.warn("Trust Token Expired. URI ["+uri+"] Value ["+tokenTSValue+"] message ["+msg+"]");
        try
        {
        	/*
        	 * Write partial response to force browser to reload page.
        	 */
            PrintWriter writer = httpResponse.getWriter();

            // Answers with status 200 and an HTML page rather than an error code, so the browser
            // renders the page and runs its script.
            httpResponse.setContentType("text/html");
            httpResponse.setStatus(HttpServletResponse.SC_OK);
            writer.write("<html>\n");
            writer.write("<head>\n");
            writer.write("<script type=\"text/javascript\">\n");
            // findCallback looks up a function by name on this window, then walks the opener or
            // parent chain, returning null if none is found.
            writer.write("function findCallback(name) {\n");
            writer.write("    if(name != \"\") {\n");
            writer.write("        var mywin = window;\n");
            writer.write("        var callbackName = \"mywin.\" + name;\n");
            writer.write("        if (eval(callbackName)) {\n");
            writer.write("            return eval(callbackName);\n");
            writer.write("        }\n");
            writer.write("        if (mywin.opener) {\n");
            writer.write("            mywin = mywin.opener;\n");
            writer.write("        }\n");
            writer.write("        else if (mywin.parent) {\n");
            writer.write("            mwyin = mywin.parent;\n");
            writer.write("        }\n");
            writer.write("        else {\n");
            writer.write("            return null;\n");
            writer.write("        }\n");
            writer.write("        while(mywin) {\n");
            writer.write("            if(eval(callbackName)) {\n");
            writer.write("                return eval(callbackName);\n");
            writer.write("                break;\n");
            writer.write("            }\n");
            writer.write("            if (mywin == mywin.parent) {\n");
            writer.write("                return null;\n");
            writer.write("            }\n");
            writer.write("            mywin = mywin.parent;\n");
            writer.write("        }\n");
            writer.write("    }\n");
            writer.write("    return null;\n");
            writer.write("}\n");
            // Uses the caf_callback_getApplicationTopWindow callback when one is found, and
            // window.top otherwise.
            writer.write("function getApplicationTopWindow() {\n");
            writer.write("  var getApplicationTopWindowCallBack = findCallback(\"caf_callback_getApplicationTopWindow\");\n");
            writer.write("  if( getApplicationTopWindowCallBack != null ) {\n");
            writer.write("      return getApplicationTopWindowCallBack();\n");
            writer.write("  }\n");
            writer.write("  return window.top;\n");
            writer.write("}\n");
            writer.write("var topwin = getApplicationTopWindow();\n");
            // Assigning the window's own href reloads the top-level page.
            writer.write("topwin.location = topwin.location.href;\n");
            writer.write("</script>\n");
            writer.write("</head>\n");
            writer.write("</html>\n");
            // Commits the response; the caller returns right after, so the chain never runs for
            // this request.
            httpResponse.flushBuffer();
        }
        catch (IOException ex)
        {
            // A write failure is only logged, and the request is still not passed on.
            LOG.warn("Cannot send token expire message", ex);
        }
    }

    /**
     * Handles exception by delegating to CSRFExceptionHandler.  
     * 
     * @throws ServletException
     */
    protected void handleException(String tokenValue, String msg, String uri, HttpServletRequest httpRequest, HttpServletResponse httpResponse)
        throws ServletException
    {
        // Prefixes the message with the filter's label and leaves the response to
        // CSRFExceptionHandler; any ServletException it throws propagates out of doFilter.
        CSRFExceptionHandler.handleException(tokenValue, "BOE Trust Token filter failed." + "message [" + msg + "]", uri, httpRequest,
                httpResponse);
    }
}
