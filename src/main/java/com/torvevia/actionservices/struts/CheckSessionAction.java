package com.torvevia.actionservices.struts;

import com.torvevia.actionservices.ActionHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base class of all struts Action classes.
 *  
 */
public abstract class CheckSessionAction extends Action {

    /**
     * Constants used for handling Exceptions
     */
    public static final String EXCEPTION_UNKNOWN = "Exception";

    public static final String EXCEPTION_SDKEXCEPTION = "SDKException";

    public static final String EXCEPTION_SDKRUNTIME = "SDKRuntimeException";

    public static final String EXCEPTION_SDKSERVER = "SDKServerException";

    /**
     * File automatically called at first when a derived action is called.
     * Creates the EnterpriseSession object and let the derived class
     * implements its own autoWrapPerform function.
     * 
     * @param actionMapping
     * @param actionForm
     * @param httpServletRequest
     * @param httpServletResponse
     * @return ActionForward
     * @throws java.io.IOException
     * @throws javax.servlet.ServletException
     */
    public ActionForward perform(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) throws IOException, ServletException {

        // Both Struts entry points, perform and execute, delegate here so that either one runs the
        // same session setup and query-string check before the derived action.
        return process(actionMapping, actionForm, httpServletRequest, httpServletResponse);
    }
    
    /**
     * File automatically called at first when a derived action is called.
     * Creates the EnterpriseSession object and let the derived class
     * implements its own autoWrapPerform function.
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws java.lang.Exception
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    throws Exception {
    	return process(mapping, form, request, response);
    }

    /**
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws IOException
     * @throws ServletException
     */
    public ActionForward process(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
        //init variable
	    try {                
	        // Get the EnterpriseSession as attribute
	        m_session.set(ActionHelper.getEnterpriseSession(request));
	        // These fields are set on every call and are what getEnterpriseSession and
	        // getInfoStore return. Each thread keeps its own values, so requests that the same
	        // action instance serves at once each see their own session.
	        m_infoStore.set((IInfoStore) m_session.get().getService("InfoStore"));
	    }
	    catch (SDKException sdkEx) {
	        // SDK failures while getting the session or the InfoStore service are rethrown as
	        // ServletException, so callers only see IOException or ServletException.
	        throw new ServletException(sdkEx);
	    }
	    
	    // The script-tag check runs before autoWrapPerform, so a flagged query string never
	    // reaches the derived action.
	    try {
            //Malicious script tags check
	        if (ActionHelper.scriptTagsDetected(request.getQueryString())) {
	            // This is caught by the catch below and leaves as a ServletException, not as an
	            // SDKException.
	            throw new SDKException.InvalidArg();
	        }
	        return autoWrapPerform(mapping, form, request, response);
	    } catch (Exception ex) {
	        // Every exception is wrapped in a new ServletException, including an IOException or
	        // ServletException thrown by the derived class.
	        throw new ServletException(ex);
	    }        	    
    }
    
    /**
     * Method to be redefined in derived classes (instead of perform()),
     * giving more functionalities than the original one.
     * 
     * @param actionMapping
     * @param actionForm
     * @param httpServletRequest
     * @param httpServletResponse
     * @return ActionForward
     * @throws IOException
     * @throws ServletException
     */
    protected ActionForward autoWrapPerform(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException, SDKException {
        // A null forward tells Struts the response is already complete. A derived class must
        // override this to forward anywhere.
        return null;
    }
    
    //access members
    public IEnterpriseSession getEnterpriseSession() {
        return m_session.get();
    }
    public IInfoStore getInfoStore() {
        return m_infoStore.get();
    }
    public Locale getLocale(HttpServletRequest request) {
        return ActionHelper.getLocale(request, m_session.get());
    }
    public TimeZone getTimeZone() {
        return ActionHelper.getTimeZone(m_session.get());
    }
    
    //private variables
    private final ThreadLocal<IEnterpriseSession> m_session = new ThreadLocal<IEnterpriseSession>();
    private final ThreadLocal<IInfoStore> m_infoStore = new ThreadLocal<IInfoStore>();
}
