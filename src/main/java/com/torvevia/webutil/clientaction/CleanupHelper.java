package com.torvevia.webutil.clientaction;

import com.torvevia.sdk.plugin.desktop.clientaction.IClientAction;
import com.torvevia.webutil.Encoder;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Clears a web application's session state and triggers every cleanup action registered under
 * Gen.Cleanup.
 */
public class CleanupHelper {
    public static final String CLEANUP_DONE_PARAM = "cleanedUp";
    public static final String REMOVE_CAF_VARS = "removeCafVars";
    private static final String RESOURCE_BUNDLE = "com.torvevia.webutil.shared.WebUtilResources";


    /**
     * Removes all prefixed attributes, including the ENT_SESSION and SER_SESSION ones.
     */
    public static void removeWebSessionVariables(HttpSession httpSession, String appName) {
        removeWebSessionVariables(httpSession, appName, true);
    }

    /**
     * Used by application server to remove all variables that have a given prefix.
     *
     * @param httpSession http session
     * @param appName prefix of all web session variables corresponding to the application
     * @param removeCafVariables if true, also remove variables that CAF uses... typically
     *                  true for the last action
     */
    public static void removeWebSessionVariables(HttpSession httpSession, String appName, boolean removeCafVariables) {

        for (Enumeration e = httpSession.getAttributeNames(); e.hasMoreElements();) {

            String attributeName = e.nextElement().toString();
            // Prefix match only: with appName "App", an attribute named "AppleX" is removed too.
            if (attributeName.startsWith(appName)) {
                // When CAF variables are kept, only the exact names appName+"ENT_SESSION" and
                // appName+"SER_SESSION" survive; every other prefixed attribute is removed.
                if (!removeCafVariables) {

                    // if REMOVE_CAF_VARS is not true, then don't remove
                    // the sessions - it might still be needed
                    if (attributeName.equals(appName + "ENT_SESSION") ||
                        attributeName.equals(appName + "SER_SESSION"))
                    {
                        continue;
                    }
                }
                httpSession.removeAttribute(attributeName);
            }
        }
    }

    public static void sendResponse(HttpServletResponse response) throws  IOException {

        // Drops any uncommitted output so the page starts empty; the servlet API throws
        // IllegalStateException if the response is already committed.
        response.resetBuffer();
        PrintWriter pw = response.getWriter();
        pw.write("<html>");
        pw.write("<head>");

        pw.write("</head>");

        pw.write("<body>YOYOYO</body>");
        pw.write("</html>");
        response.flushBuffer();
    }

    public static void removeCafVariables(HttpSession httpSession, String appName) {
        httpSession.removeAttribute(appName + "ENT_SESSION");
        httpSession.removeAttribute(appName + "SER_SESSION");

    }

    public static void invokeCleanupActions(HttpServletRequest request,
                                            HttpServletResponse response,
                                            Locale loc,
                                            IInfoStore infoStore,
                                            HashMap clientActionURLParams)
                            throws SDKException, IOException {

        // ctxName keeps its leading slash, so "/app" stays "/app". A root context path "" stays "".
        String requestServletPath = request.getContextPath();

        // get context name
        String ctxName = requestServletPath.substring(Math.max(0, requestServletPath.lastIndexOf('/')));
        // get readable path of request
        String reqPath = ActionHelper.getContextPath(request, ctxName);
        // get the location the hosting application is installed
        String contextRootPath = reqPath.substring(0, reqPath.indexOf(ctxName));

        String url = request.getRequestURL().toString();
        // Only the last path segment is kept, so the form posts back relative to the current page.
        String selfURL = url.substring(url.lastIndexOf('/')+1);

        PrintWriter pw = response.getWriter();

        pw.write("<html>\n");
        pw.write("<head>\n");

        String skinningURL = contextRootPath + Encoder.encodeHTML(request.getParameter("service")) + "?service=skinning&resource=stylesheet";
        pw.write("<link rel='stylesheet' type='text/css' name='stylelink' href='" + skinningURL + "'>\n");

        pw.write("<script type='text/javascript'>\n");
        pw.write("function onLoad() {\n");
        pw.write("  document.forms[0].submit();\n");
        pw.write("}\n");
        pw.write("</script>\n");
        pw.write("</head>\n");

        pw.write("<body onload='onLoad()'>\n");

        // create a form that posts to itself.
        pw.write("<form action=\"" + Encoder.encodeHTML(selfURL) + "\" method='post'>\n");

        // The cleanedUp flag lets the reposted request tell that cleanup has already run.
        pw.write("<input type='hidden' name=\"" + Encoder.encodeHTML(CLEANUP_DONE_PARAM) + "\" value=\"true\">\n");

        // add all form fields to the form in case the application relies on it
        Enumeration e = request.getParameterNames();
        while (e.hasMoreElements()) {

            String paramName = "" + e.nextElement();
            String paramValue = request.getParameter(paramName);

            // Missing and empty parameters are not copied. getParameter gives only the first value
            // of a parameter that has several values.
            if (paramValue != null && paramValue.length() > 0) {
                pw.write("<input type='hidden' name=\"" + Encoder.encodeHTML(paramName) + "\" value=\"" + Encoder.encodeHTML(paramValue) + "\">\n");
            }
        }


        // closes the form
        pw.write("</form>\n");

        // write out a table for all the hidden iframes
        pw.write("<table class='layoutTable' style='width:100%'>\n");

        pw.write("<tr class='layoutRow'><td class='layoutCell'>\n");
        String progressMsg = ResourceBundle.getBundle(RESOURCE_BUNDLE, loc).getString("cleanuphelper.in.progress");
        pw.write(Encoder.encodeHTML(progressMsg));
        pw.write("</td></tr>\n");


        // A map passed in is changed in place and still holds actId and removeCafVars after the
        // call.
        if (clientActionURLParams == null) {
            clientActionURLParams = new HashMap();
        }

        String query = "select SI_ID, SI_APPLIED_PROPERTIES from ci_appobjects,ci_systemobjects,ci_infoobjects where children(\"si_name='ActionUsage-Action'\",\"si_name='Gen.Cleanup'\")";

        IInfoObjects usages = infoStore.query(query);
        // One hidden iframe per cleanup action. The window load event waits for the iframes, so
        // the self-post in onLoad runs after they have loaded.
        for (int i=0;i<usages.size();i++) {
            IClientAction clientAction = (IClientAction) usages.get(i);

            // add actionId to list of parameters
            clientActionURLParams.put("actId", "" + clientAction.getID());

            // if the action runs in the same context as this request,
            // tell it to keep the CAF variables
            if (clientAction.getContextPath().equals(ctxName)) {

                // The same map serves every action, so each iteration overwrites actId and
                // removeCafVars.
                clientActionURLParams.put(REMOVE_CAF_VARS, "false");
            } else {

                // Null replaces a "false" set for an earlier action, so that value does not carry
                // over into this URL.
                clientActionURLParams.put(REMOVE_CAF_VARS, null);
            }

            String clientActionURL = contextRootPath + clientAction.getContextPath() + clientAction.getUrl();
            String newClientActionURL = ActionHelper.createActionUrl(request, clientActionURL, clientActionURLParams);

            pw.write("<tr><td>\n");
            pw.write("<iframe src='" + Encoder.encodeHTML(newClientActionURL) + "' style='width:100%;display:none;visibility:hidden;'></iframe>\n");
            pw.write("</td></tr>\n");
        }

        pw.write("</table>\n");

        pw.write("</body>\n");
        pw.write("</html>\n");
    }
}
