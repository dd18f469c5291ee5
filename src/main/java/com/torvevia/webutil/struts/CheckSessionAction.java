package com.torvevia.webutil.struts;

import com.torvevia.sdk.plugin.desktop.deltastore.IDeltaStore;
import com.torvevia.webutil.clientaction.ActionHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;

import java.io.IOException;
import java.util.Date;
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
 * CheckSessionAction is a base Struts action that checks the
 * Enterprise session before running the action.
 * It should be extended to provide behavior
 * for application specific commands.
 */
public abstract class CheckSessionAction extends Action
{
    /**
     * An unknown exception occurred
     */
    public static final String EXCEPTION_UNKNOWN = "Exception";

    /**
     * An SDK exception occurred
     */
    public static final String EXCEPTION_SDKEXCEPTION = "SDKException";

    /**
     * An SDK runtime exception occurred
     */
    public static final String EXCEPTION_SDKRUNTIME = "SDKRuntimeException";

    /**
     * An SDK server exception occurred
     */
    public static final String EXCEPTION_SDKSERVER = "SDKServerException";

    /**
     * @param mapping The Struts ActionMapping object
     * @param form The Struts ActionForm object
     * @param request
     * @param response
     *
     * @exception Exception
     */
    public ActionForward execute ( 
        ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response )
        throws Exception 
    { 
        return process ( mapping, form, request, response ); 
    }
        
    /**
     * Perform the post related task
     *
     * @param ActionMapping Struts class' extension for action mapping
     * @param ActionForm Struts class for automatically wrapping the HTML form data
     * @param HttpServletRequest 
     * @param HttpServletResponse
     * 
     * @throw IOException, ServletException 
     */
    public ActionForward perform(ActionMapping actionMapping,
                                   ActionForm actionForm,
                                   HttpServletRequest httpServletRequest,
                                   HttpServletResponse httpServletResponse)
                                       throws IOException, ServletException                                      
    { 
        return process ( actionMapping, actionForm, httpServletRequest, httpServletResponse ); 
    }

    /**
     * Checks the session, rejects query strings with script tags
     * and then runs autoWrapPerform
     * 
     * @throw IOException, ServletException
     */
    public ActionForward process ( ActionMapping mapping, ActionForm form,
                                   HttpServletRequest request, HttpServletResponse response )
                                   throws IOException, ServletException                                        
    { 
        try
        {
            ActionHelper.getEnterpriseSession ( request );     
        }
        catch ( SDKException e )
        {
            ActionHelper.handleTimeout 
            (   
                request, response, 
                request.getParameter ( "service" )
            );    
            return null;
        }

        try
        {
            if ( ActionHelper.scriptTagsDetected( request.getQueryString() ) )
            {
                throw new SDKException.InvalidArg();
            }

            return autoWrapPerform ( mapping, form, request, response );
        }
        catch ( Exception e )
        {
            ActionHelper.handleException
            ( 
               e, request, response, 
               request.getParameter ( "service" ) + "?" +
               "service" + "=" + "error"  
            );
        }
        
        return null;
    }

    /**
     * Do the post task
     * 
     * @throw IOException, ServletException
     */
    protected ActionForward autoWrapPerform( ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request, HttpServletResponse response )
                                        throws IOException, ServletException, SDKException                                        
    { 
        return null; 
    }

    /**
     * Gets the session of the Enterprise server.
     *
     * @param request HttpServletRequest object
     *
     * @return IEnterpriseSession The session to the Enterprise server
     * @throw SDKException
     */
    protected static IEnterpriseSession getEnterpriseSession(HttpServletRequest request)
        throws SDKException
    {
        return ActionHelper.getEnterpriseSession(request);
    }
    
    /**
     * Gets the InfoStore service
     *
     * @param request HttpServletRequest object
     *
     * @return IInfoStore the InfoStore service
     * @throw SDKException   
     */
    protected static IInfoStore getInfoStore(HttpServletRequest request)
        throws SDKException
    {
        IEnterpriseSession entSession = getEnterpriseSession(request);
        return (IInfoStore)
                   entSession.getService("InfoStore");
    }

    /**
     * Gets the Locale for the current request
     *
     * @param request HttpServletRequest object
     *
     * @return java.util.Locale object
     * @throw SDKException   
     */
    protected static Locale getProductLocale(HttpServletRequest request)
        throws SDKException
    {
        IEnterpriseSession entSession = getEnterpriseSession(request);
        return ActionHelper.getLocale(request, entSession);
    }

    /**
     * Gets the TimeZone for the current request
     *
     * @param request HttpServletRequest object
     *
     * @return java.util.TimeZone object
     * @throw SDKException
     */    
    protected static TimeZone getTimeZone(HttpServletRequest request)
        throws SDKException
    {
        IEnterpriseSession entSession = getEnterpriseSession(request);
        return ActionHelper.getTimeZone(entSession);
    }
    
    /**
     * This utility method is for getting IInfoObjects Collection object from IDeltaStore
     *
     * @param deltaStore IDeltaStore object
     * @param kind Plugin kind
     * @param request HttpServletRequest object
     * @exception SDKException
     * @return IInfoObjects a new information object collection
     */
    protected static IInfoObjects getNewInfoObjectsFromDelta(  IDeltaStore deltaStore, 
                                                               String kind,
                                                               HttpServletRequest request ) 
                                                               throws SDKException
    {     
        IInfoStore infoStore = getInfoStore ( request );
        
        // Get plugIn Info(CrystalEnterprise.Folder, .Webi etc.)
        IPluginInfo plugin = infoStore.getPluginMgr().getPluginInfo( kind );
  
        IInfoObjects infoObjects = infoStore.newInfoObjectCollection();
        IInfoObject infoObject = infoObjects.add (plugin);
        
        // Get new object delta from IDeltaStore
        String deltaString = 
        deltaStore.getStoredDelta( "newObjDelta" );
        
        // Apply the delta to the newly created object
        infoObject.applyDelta ( deltaString );

        return infoObjects;
    }

    /**
     * This utility method is for setting new InfoObjects Delta
     *
     * @param infoObject IInfoObject object
     * @param deltaStore IDeltaStore object
     * 
     * @exception SDKException
     */
    protected static void setNewInfoObjectsToDelta( IInfoObject infoObject, 
                                                    IDeltaStore deltaStore ) 
                                                    throws SDKException
    {
        // Update timestamp
        infoObject.properties ().setProperty( CePropertyID.SI_UPDATE_TS,
                                              new Date() );
        // Store the delta
        deltaStore.setDelta
        ( 
            "newObjDelta", infoObject.getDelta () 
        );                        
    }
    
}
