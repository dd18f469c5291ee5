package com.torvevia.webutil.jsf.clientaction;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.webutil.ClientUtils;
import com.torvevia.webutil.Encoder;
import com.torvevia.webutil.ValidParameter;
import com.torvevia.webutil.ValidatedRequestData;
import com.torvevia.webutil.clientaction.ActionContext;
import com.torvevia.webutil.clientaction.ActionHelper;
import com.torvevia.webutil.clientaction.ActionSequence;
import com.torvevia.webutil.clientaction.ClientActionException;
import com.torvevia.webutil.clientaction.ClientActionValidatedData;
import com.torvevia.webutil.clientaction.IActionSequenceElement;
import com.torvevia.webutil.jsf.JSFUtils;
import com.torvevia.webutil.jsf.model.BasicPageBean;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is used as the basis to back a JSF page using ClientAction.
 * <P>
 * Subclass this bean and provide the CDS loading functionality using the {@link #setDataObject(IDataObject)} method. Subclasses should
 * implement the actual update method by specializing the {@link #setObjectProperties} and {@link #commitChanges} methods
 * 
 * The page will normally look like this :
 * 
 * <pre>
 * 
 *   &lt;f:view&gt;
 *     &lt;html&gt;
 *       &lt;head&gt;
 *         &lt;title&gt;&lt;h:outputText value=&quot;#{bundle.PageTitle}&quot;/&gt;&lt;/title&gt;
 *       &lt;/head&gt;
 *       &lt;body bgcolor=&quot;#accac8&quot;&gt;
 *         &lt;script language=JavaScript src=&quot;../../js/doneHandler.js&quot;&gt; &lt;/script&gt;
 *         &lt;h:form id=&quot;myForm&quot;&gt;
 *           &lt;b:pageHeader currentPageName=&quot;#{facebeanpath.displayName}&quot; pageHelpURLFrag=&quot;#{bundle.PageHelpURLFrag}&quot;
 *                         currentPageHistoryURL=&quot;#{facebeanpath.url}&quot; historyString=&quot;#{bundle.History}&quot;&gt;
 *           &lt;/b:pageHeader&gt;
 *           
 *           &lt;b:errorMessages binding=&quot;#{facebeanpath.errorMsgComponent}&quot; showDetail=&quot;false&quot;&gt;
 *           &lt;/b:errorMessages&gt;
 *           &lt;!-- data tags here, they must be bound to facebeanpath --&gt;
 *           &lt;!-- specific to this page --&gt;
 *         
 *           &lt;f:subview id=&quot;buttonBarHeader&quot;&gt;
 *             &lt;b:headerButtonBar&gt;
 *               &lt;h:commandButton id=&quot;updateButton&quot; disabled=&quot;#{facebeanpath.disableEdit}&quot;
 *                                onclick=&quot;stopBubbling(event); this.disabled=true; return disableButtons('myForm', this.id);&quot;
 *                                action=&quot;#{facebeanpath.update}&quot; title=&quot;#{bundle.UpdateAlt}&quot;
 *                                image=&quot;#{facebeanpath.updateIcon}&quot;&gt;
 *               &lt;/h:commandButton&gt;
 *               &lt;h:commandButton id=&quot;cancelButton&quot; onclick=&quot;stopBubbling(event); return disableButtons('myForm', this.id);&quot;
 *                                action=&quot;#{facebeanpath.cancel}&quot; image=&quot;#{facebeanpath.cancelIcon}&quot; immediate=&quot;true&quot;
 *                                title=&quot;#{bundle.CancelAlt}&quot;&gt;
 *               &lt;/h:commandButton&gt;              
 *               &lt;h:commandButton id=&quot;prevButton&quot; onclick=&quot;stopBubbling(event); return disableButtons('myForm', this.id);&quot;
 *                                action=&quot;#{facebeanpath.previousAction}&quot; rendered=&quot;#{facebeanpath.hasPreviousActionInSet}&quot; image=&quot;#{facebeanpath.prevIcon}&quot; immediate=&quot;true&quot;
 *                                title=&quot;#{bundle.PrevAlt}&quot;&gt;
 *               &lt;/h:commandButton&gt;           
 *             &lt;/b:headerButtonBar&gt;
 *           &lt;/f:subview&gt;
 *           
 *         
 *           &lt;f:subview id=&quot;buttonBarFooter&quot;&gt;
 *             &lt;b:footerButtonBar&gt;
 *               &lt;h:commandButton id=&quot;updateFooterButton&quot; disabled=&quot;#{facebeanpath.disableEdit}&quot;
 *                                onclick=&quot;stopBubbling(event); this.disabled=true; return disableButtons(&quot;myForm&quot;, this.id);&quot;
 *                                action=&quot;#{facebeanpath.update}&quot; value=&quot;#{bundle.Update}&quot;&gt;
 *               &lt;/h:commandButton&gt;
 *               &lt;h:commandButton id=&quot;cancelFooterButton&quot; onclick=&quot;stopBubbling(event); return disableButtons(&quot;myForm&quot;, this.id);&quot;
 *                                action=&quot;#{facebeanpath.cancel}&quot; value=&quot;#{bundle.Cancel}&quot; immediate=&quot;true&quot;&gt;
 *               &lt;/h:commandButton&gt;
 *               &lt;h:commandButton id=&quot;prevFooterButton&quot; onclick=&quot;stopBubbling(event); return disableButtons('myForm', this.id);&quot;
 *                                action=&quot;#{facebeanpath.previousAction}&quot; rendered=&quot;#{facebeanpath.hasPreviousActionInSet}&quot; value=&quot;#{bundle.PrevAlt}&quot;
 *                                immediate=&quot;true&quot;&gt;
 *              &lt;/h:commandButton&gt;     
 *             &lt;/b:footerButtonBar&gt;
 *           &lt;/f:subview&gt;
 *           &lt;input type=&quot;hidden&quot; value=&quot;#{facebeanpath.lastUpdateTS}&quot; name=&quot;ts&quot;&gt;
 *         &lt;/h:form&gt;
 *       &lt;/body&gt;
 *     &lt;/html&gt;
 *   &lt;/f:view&gt;
 * 
 * </pre>
 * @see com.crystaldecisions.sdk.occa.infostore.IInfoObject
 */
public abstract class ClientActionPageBean extends BasicPageBean {
    private static final long serialVersionUID   = 1L;
    private static final String RESOURCE_BUNDLE = "com.torvevia.webutil.jsf.Strings";

    private static final ILogger LOG             = LoggerManager.getLogger(ClientActionPageBean.class);

    // traffic object for MVC
    private IDataObject dataObject;
    private IActionModel actionModel;
    
    protected BulkResultsItem results = new BulkResultsItem();

    /**
     * Initializes the bean, creating a new action model and an empty results holder.
     */
    protected void initBean(HttpServletRequest request) throws Exception {
        // Base initialization runs first. The model and an empty results holder are created only
        // after it succeeds.
        super.initBean(request);

        actionModel = ActionModelFactory.createNewModel(this, false);
        
        // results collects per-object failures across all retries of one bulk commit, and
        // ensureSession never replaces it.
        results = new BulkResultsItem();
    }
    
    /**
     * Returns the Locale to be used for product functionality.
     * @param   request the current servlet request.
     * @return  the Locale to be used for product functionality.
     */
    protected Locale getProductLocale(HttpServletRequest request) {
        // A failed session lookup is only logged, and the locale is still resolved with a null
        // session.
        IEnterpriseSession es = null;
        try {
            es = ActionHelper.getEnterpriseSession(request);
        }
        catch (SDKException e) {
            LOG.warn("", e);
        }
        return ActionHelper.getLocale(request, es);
    }
    
    protected Locale getPreferredViewingLocale(HttpServletRequest request) {
        // Same handling as getProductLocale: a failed session lookup leaves the session null.
        IEnterpriseSession es = null;
        try {
            es = ActionHelper.getEnterpriseSession(request);
        }
        catch (SDKException e) {
            LOG.warn("", e);
        }
        return ActionHelper.getPreferredViewingLocale(request, es);
    }

    /**
     * Gets the Action ID
     * 
     * @return The Action ID
     */
    public String getActionID() {
        // "-1" is returned when the request has no validated actId parameter.
        String result = "-1";
        ValidParameter actionIDParam = (ValidParameter) getValidatedRequestData().get(
                "actId");
        if (null != actionIDParam) {
            result = actionIDParam.getStringValue();
        }
        return result;
    }
    
    public IActionModel getActionModel() throws SDKException, ClientActionException {
        ensureSession();
        return actionModel;
    }

    /**
     * Method to initialize the web object.
     * 
     * @param request the request.
     * 
     * @deprecated The method is no longer used; it always throws UnsupportedOperationException.
     */
    protected void initInfoObject(HttpServletRequest request) throws SDKException, ClientActionException {

        throw new UnsupportedOperationException("deprecated method");
    }

    protected ValidatedRequestData initValidatedRequestData(HttpServletRequest request) {
        return new ClientActionValidatedData(request);
    }
    
    /**
     * @deprecated The method is no longer used; it always throws UnsupportedOperationException.
     */
    protected void requeryInfoObjects(HttpServletRequest request) throws Exception {
       
        throw new UnsupportedOperationException("deprecated method");
    }

    /**
     * Gets the booster specific properties
     * 
     * @return The properties needed for the booster
     */
    protected String getProperties() {
        return " SI_ID, SI_CUID, SI_NAME, SI_DESCRIPTION, SI_UPDATE_TS, SI_OWNERID ";
    }

    /**
     * Gets whether or not this is a bulk page
     * 
     * @return true if this is a bulk page
     */
    protected boolean isBulkAction() {
        return false;
    }
    
    /**
     * Gets the IInfoObject for the data tag.
     * 
     * @return The IInfoObject
     */
    public final IInfoObject getInfoObject() {
        // Returns null on any failure, so callers must handle a missing object.
        try {
            return getActionModel().getInfoObject();
        }
        catch (Exception e) {
            LOG.warn("", e);
            return null;
        }
    }

    /**
     * Gets the IInfoObjects for bulk actions.
     * 
     * @return The IInfoObjects
     */
    public final IInfoObjects getInfoObjects() {
        try {
            return getActionModel().getInfoObjects();
        }
        catch (Exception e) {
            LOG.warn("", e);
            return null;
        }
    }

    protected static IInfoObject queryInfoObject(
            IInfoStore infoStore, int infoObjectID, String properties) throws SDKException {
        return ClientUtils.queryInfoObject(infoStore, infoObjectID, properties);
    }

    
    protected static IInfoObjects queryInfoObjects(IInfoStore infoStore, Collection infoObjectIds,
            String properties) throws SDKException, ClientActionException {
        return ClientUtils.queryInfoObjects(infoStore, infoObjectIds, properties);
    }

    /**
     * This method ensures that the session can be successfully pulled from the HttpServletRequest.
     * 
     * @throws SDKException if getting the enterprise session from the request fails.
     * @throws ClientActionException if any other error occurs.
     */
    protected final void ensureSession() throws SDKException, ClientActionException {
        // Builds the model lazily when it was never created or was cleared after an update, cancel
        // or previousAction. It calls BasicPageBean.initBean directly rather than this class's
        // override, so results is left as is (a bean never initialized keeps its first, empty
        // one) and the model is created with true instead of false.
        if (actionModel == null) {
            try {
                // complete initialization to obtain the session login info
                super.initBean(getRequest());
                actionModel = ActionModelFactory.createNewModel(this, true);
            } catch (SDKException e) {
                // SDKException and ClientActionException pass through unchanged. Anything else
                // from initialization is wrapped in a ClientActionException, so callers only ever
                // see the two declared types.
                throw e;
            } catch (ClientActionException e) {
                throw e;
            } catch (Exception e) {
                throw new ClientActionException(e);
            }
        }
    }
    
    /**
     * Queries from the InfoStore

     * @param request The request
     * @return The IInfoObject
     * @throws SDKException e
     * @throws ClientActionException e
     */
    protected IInfoObject queryInfoObject(HttpServletRequest request) throws SDKException, ClientActionException {
        return ClientUtils.queryInfoObject(getInfoStore(request), getInfoObjectID(request), getProperties());
    }
    
    /**
     * Gets the info object ID that will be used for browser based actions. This can be used in a JSF setting data table.
     * 
     * @return The ID of the InfoObject
     */
    public final int getInfoObjectID() {
        // Returns -1 when the model or the object cannot be resolved.
        try {
            return getActionModel().getInfoObject().getID();
        }
        catch (Exception e) {
            LOG.warn("", e);
            return -1;
        }
    }

    /**
     * Gets the IDs of the InfoObjects acted upon by this page. A collection of objects is returned so that
     * this method can be used to get the IDs of the objects being acted upon by a page performing a bulk action (eg: the
     * bulkprops page or a page invoked via a bulk action from a bobj view page). In case of non-bulk actions a Collection
     * containing a single element is returned.
     * 
     * @return collection of IDs for the InfoObject(s).
     */
    public final Collection getInfoObjectIDs() {
        // IDs are Integers in the same order as the model's objects. The result is null when there
        // are no objects or the lookup fails, and an empty list for an empty collection.
        try {
            IInfoObjects infoObjects = getActionModel().getInfoObjects();
            if (infoObjects == null) {
                return null;
            }
            List objectIds = new ArrayList(infoObjects.size());
            for (int i = 0; i < infoObjects.size(); i++) {
                IInfoObject infoObject = (IInfoObject) infoObjects.get(i);
                objectIds.add(new Integer(infoObject.getID()));
            }
            return objectIds;
        }
        catch (Exception e) {
            LOG.warn("", e);
            return null;
        }
    }

    /**
     * Gets the CUID for the InfoObject.
     *
     * @return the CUID of the InfoObject.
     */
    public final String getInfoObjectCUID() {
        try {
            return getActionModel().getInfoObject().getCUID();
        }
        catch (Exception e) {
            LOG.warn("", e);
            return null;
        }
    }
    
    /**
     * Gets the CUIDs of the InfoObjects acted upon by this page. A collection of objects is returned so that
     * this method can be used to get the CUIDs of the objects being acted upon by a page performing a bulk action (eg: the
     * bulkprops page or a page invoked via a bulk action from a bobj view page). In case of non-bulk actions a Collection
     * containing a single element is returned.
     *
     * @return collection of CUIDs for the InfoObject(s).
     */
    public final Collection getInfoObjectCUIDs() {
        // Same rules as getInfoObjectIDs, applied to CUIDs.
        try {
            IInfoObjects infoObjects = getActionModel().getInfoObjects();
            if (infoObjects == null) {
                return null;
            }
            List cuids = new ArrayList(infoObjects.size());
            for (int i = 0; i < infoObjects.size(); i++) {
                IInfoObject infoObject = (IInfoObject) infoObjects.get(i);
                cuids.add(new String(infoObject.getCUID()));
            }
            return cuids;
        }
        catch (Exception e) {
            LOG.warn("", e);
            return null;
        }
    }  
   
    /**
     * Gets the Info Object ID for which actions are being performed.
     * 
     * @param request The Http Servlet Request
     * @return The ID of the InfoObject to act on
     * @throws ClientActionException e
     * 
     * @deprecated The method is no longer used; it always throws UnsupportedOperationException.
     */
    public static int getInfoObjectID(HttpServletRequest request) throws ClientActionException {
        throw new UnsupportedOperationException("deprecated method");
    }
    
    /**
     * Gets whether or not the object has the given right associated with it.
     * 
     * @param obj The InfoObj to check
     * @param rightID The RightId
     * @param ownerRightID The ownerRightId
     * @return True if the right is there, false if not
     */
    protected static boolean objectHasRight(IInfoObject obj, int rightID, int ownerRightID) {
        return ClientUtils.objectHasRight(obj, rightID, ownerRightID);
    }
    
    /**
     * @return False if the current user can edit the page, true otherwise
     */
    protected boolean getDisableEdit() {
        // Any failure while resolving the object disables editing.
        try {
            return !canEditObject(getActionModel().getInfoObject());
        }
        catch (Exception e) {
            LOG.warn("", e);
            return true;
        }
    }
    
    protected boolean canEditObject(IInfoObject infoObj) {
        return objectHasRight(infoObj, 6,
                536870918);
    }
    
    protected boolean canEditObjects() {
        // Returns true for an empty collection and stops at the first object that cannot be
        // edited.
        for(int i = 0 ; i < getInfoObjects().size(); i ++) {
            if(!canEditObject((IInfoObject) getInfoObjects().get(i)))
                return false;
        }
        return true;
    }
    
    protected boolean isApplicationObject() {
        return ClientUtils.isApplicationObject(getInfoObject());
    }
    
    protected boolean isSystemObject() {
        return ClientUtils.isSystemObject(getInfoObject());
    }
    
    /**
     * Gets the action context. This is set when the JSP page is loaded
     * 
     * @return The Action Context 
     * @UifdBound
     */
    public final String getActionContext() {
        // Defaults to the standalone context when the request has no ctx parameter.
        String context = ActionHelper.CONTEXT_TYPES.standalone.toString();
        ValidParameter ctxParam = (ValidParameter) (validatedRequestData.get("ctx"));
        if (ctxParam != null) {
            context = ctxParam.toString();
        }
        return context;
    }

    /**
     * Gets the ResourceBundle for the Web Utils
     * 
     * @return The ResourceBundle for the WebUtils
     */
    private ResourceBundle getWebUtilBundle() {
        return ClientUtils.getBundle(ClientActionPageBean.RESOURCE_BUNDLE, getProductLocale());
    }
    
    /**
     * @return The Enterprise Session
     * 
     * @throws SDKException
     */
    public final IEnterpriseSession getEnterpriseSession() throws SDKException {
        return ActionHelper.getEnterpriseSession(getRequest());
    }

    /**
     * Get a reference to the {@link IInfoStore} in the CMS.
     * 
     * @param request The Http Servlet Request
     * @return The IInfoStore
     * @throws SDKException e
     */
    protected static IInfoStore getInfoStore(HttpServletRequest request) throws SDKException {
        return (IInfoStore)ActionHelper.getEnterpriseSession(request).getService("", "InfoStore");
    }

    /**
     * Gets the web parameters to pass to the action
     * @return string containing the parameters for the action
     * @UifdBound
     */
    public String getActionQueryParameters() {
        return validatedRequestData.getValidQueryString(ActionHelper.ACTION_PARAMETERS);
    }

    /**
     * Gets the application service URL to be used for resources stored in the application server.
     * 
     * @return context-relative version of the application service URL, or an empty string if none was given.
     * @UifdBound
     */
    public final String getApplicationService() {
        // The service value is appended to the webapp root, so root "/app" and service "/svc" give
        // "/app/svc". Without a service parameter the result is "".
        if (validatedRequestData != null && validatedRequestData.containsKey("service")) {
            ValidParameter appUrlParam = (ValidParameter) validatedRequestData.get("service");
            if (appUrlParam != null) {
                // Only the root context of the web application is needed here - for this we use the getContextPathToRoot method.
                return getContextPathToRoot() + appUrlParam.getStringValue();
            }
        }
        return "";
    }
    
    /**
     * @param parameterMap the map of parameters to be used in the return redirect
     *
     * @deprecated The method is no longer used; it always throws UnsupportedOperationException.
     */
    protected void addParametersForErrorRedirect(Map parameterMap) {
        
        throw new UnsupportedOperationException("deprecated method");
    }

    /**
     * @param parameterMap   the map
     * @param key            the name of the parameter
     *
     * @deprecated The method is no longer used; it always throws UnsupportedOperationException.
     */
    protected void putValidatedParam(Map parameterMap, String key) {

        throw new UnsupportedOperationException("deprecated method");
    }
    
    /**
     * Handles an exception thrown while initializing the bean (in the call to
     * {@link #initBean}) by passing it to the action helper along with the application service URL.
     *
     * @param e     the exception that occurred
     */
    protected void handleInitException(Exception e) {
        try {
            LOG.warn("", e);
            HttpServletResponse response = (HttpServletResponse) FacesContext.getCurrentInstance().getExternalContext().getResponse();
            String appServiceUrl = "";
            // Unlike getApplicationService, the raw service value is passed on without the context
            // root prefix.
            if (validatedRequestData != null && validatedRequestData.containsKey("service")) {
                ValidParameter appUrlParam = (ValidParameter) validatedRequestData.get("service");
                if (appUrlParam != null) {
                    appServiceUrl = appUrlParam.getStringValue();
                }
            }
            ActionHelper.handleException(e, getRequest(), response, appServiceUrl);
        }
        catch (Exception except) {
            // Errors while reporting the initialization failure are only logged.
            LOG.warn("", except);
        }  
    }

    /**
     * @param e                 the exception
     * @param locale            the user's locale
     * @param appServicesUrl    the URL of the application service
     * @param parameterMap      a map containing any request parameters that need to be passed back
     *
     * @deprecated The method is no longer used; it always throws UnsupportedOperationException.
     */
    public static void redirectToErrorPage(Exception e, Locale locale, String appServicesUrl, Map parameterMap) throws IOException {

       throw new UnsupportedOperationException("deprecated method");
    }

    /**
     * Called by generated code to perform an update.
     * 
     * @return The outcome
     */
    public String update() {
        return doUpdate(null);
    }
    
    /**
     * Called by the JSF ActionListener to perform an update.
     * 
     * @param actionEvent The action event
     * @return The outcome
     * @UifdBound
     */
    public String update(ActionEvent actionEvent) {
        return doUpdate(actionEvent);
    }
    
    /**
     * 'Void' version that could be called by an ActionListener to trigger an update, but still stay on the
     * bOE page.
     * 
     * @param actionEvent The action event
     * @UifdBound
     */
    public void updateAction(ActionEvent actionEvent) {
        doUpdate(actionEvent);
    }

    /**
     * Does the update
     * @param actionEvent The action event
     * @return The outcome
     */
    public String doUpdate(ActionEvent actionEvent) {
        // There are two separate try blocks. A failure while rebuilding the model is treated as an
        // initialization failure and handed to handleInitException. Failures while saving become
        // error messages on the page.
        try {
            // If there is an action model, it may have been created in standalone mode, and we
            // don't want to use it here - re-create it in the context of the active session 
            // (obtained from the current request) unless we really in standalone mode
            if ((actionModel != null) && !actionModel.getActionSequence().isASingleAction() &&
                    !ActionContext.STANDALONE.toString().equals(actionModel.getActionSequence().getContext())) {
                // complete initialization to obtain the session login info
                super.initBean(getRequest());
                // The model is rebuilt only for multi-action sequences outside the standalone
                // context. A single action or a standalone sequence keeps the current model.
                actionModel = ActionModelFactory.createNewModel(this, true);
            }
        }
        catch(Exception e) {
            handleInitException(e);
            return "";
        }
        
        try {
            // getCanEdit goes through getActionModel, which rebuilds the model via ensureSession
            // if the field is null. Once editing is allowed, the direct actionModel.getIsBulk()
            // call below therefore sees a non-null model.
            if(!getCanEdit()) {
                createErrorMessage(ClientUtils.getLocalizedString(getWebUtilBundle(), "general.error.noPermission"));
                return "";
            }

            setObjectProperties();

            // Bulk pages go through commitBulkChanges and postBulkUpdate, which collect per-object
            // failures instead of stopping at the first one. Single-object pages save once and
            // then navigate.
            if (actionModel.getIsBulk()) {
                commitBulkChanges();
                postBulkUpdate(actionEvent);
            }
            else {
                commitChanges();
                postUpdate(actionEvent);
            }


        }
        catch (SDKException e) {
            // An SDKException with a message is shown localized to the product locale. One without
            // a message falls back to the generic update error text.
            LOG.warn("", e);
            if (e.getMessage() == null) {
                handleException(e);
            }
            else {
                createErrorMessage(e.getMessage(getProductLocale()));
            }
        }
        catch (ClientActionException e) {
            LOG.warn("", e);
            handleException(e);
        }
        catch (IOException e) {
            LOG.warn("", e);
            handleException(e);
        }
        catch (ServletException e) {
            LOG.warn("", e);
            handleException(e);
        }
        
        
        // Invalidate the cached model so that a subsequent request recomputes it.
        actionModel = null;
        // Reached after success and after every handled failure, so the model is rebuilt on the
        // next request either way. An unchecked exception from the steps above propagates and
        // skips the reset.
        return "";
    }


    /**
     * Handles exceptions that may occur in the doUpdate method
     * @param e - The exception
     */
    protected void handleException(Exception e) {
        // A messageless exception gets the localized generic update error followed by toString(),
        // so the exception type still appears in the message.
        if (e.getMessage() == null) {
            createErrorMessage(ClientUtils.getLocalizedString(getWebUtilBundle(), "general.error.update") + e.toString());
        }
        else {
        createErrorMessage(e.getMessage());
        }
    }
    
    /**
     * Commits changes for a bulk update and confirms the bulk commit was successful.
     * @throws SDKException
     * @throws ClientActionException e
     */
    protected void commitBulkChanges() throws SDKException, ClientActionException {
        // Retries saveChanges until it succeeds or handleBulkException reports that nothing is
        // left. Every retry follows the removal of at least one object from objs, so there is at
        // most one retry per object. An SDKException whose message names no object escapes to
        // doUpdate.
        IInfoObjects objs = getInfoObjects();
        boolean tryAgain;
        
        do {
            try {
                tryAgain = false;
                getActionModel().saveChanges();
            }
            catch (SDKException e) {
                LOG.warn("", e);
                tryAgain = handleBulkException(objs, e);
            }
        }
        while (tryAgain);
        
    }
    
    /**
     * Handles exception that may occur for bulk update.
     * Returns true if processing should be attempted again for remaining objects, false if processing is complete
     * @param objs - Object collection to process
     * @param e - The exception that occurred
     * @return true if processing should be attempted again, false if processing is complete
     * @throws SDKException - if the message does not identify a failed object
     */
    protected boolean handleBulkException(IInfoObjects objs, SDKException e) throws SDKException {
        // Recovers from one failed object during a bulk save. The exception message must contain
        // "(id -" followed by the numeric ID of the failing object; otherwise the original
        // exception is rethrown and the bulk commit stops. Returns true while objects remain in
        // objs, which makes commitBulkChanges try the save again.
        String message = e.getMessage();
        
        // lastIndexOf picks the final "(id -" marker, so an ID quoted earlier in a nested message
        // is ignored.
        int start = message.lastIndexOf("(id -");
        
        if (start < 0) {
            throw e;
        }
        
        Pattern p = Pattern.compile("[\\d]+");
        Matcher m = p.matcher(message);
        
        // Takes the first run of digits at or after the marker. For a message ending "... (id -
        // 1234)" the match is 1234, and any digits before the marker are skipped.
        m.find(start);
        
        //this is the id of the failed object
        int matched = Integer.valueOf(m.group()).intValue();
        
        // The reason is stored before the object is looked up. An ID that is not in objs therefore
        // still gets a failure reason but no entry in failedObjs. For a repeated ID the first
        // reason is kept.
        if (!results.getFailedObjs().containsKey(new Integer(matched))) {
            results.getFailureReasons().put(new Integer(matched), e.getLocalizedMessage());
        }

        Iterator itor = objs.iterator();
        boolean failedNotFound = true;
        
        // Every object visited is removed from objs, the failed one included. Objects iterated
        // before the failed one are dropped as done, and the next save starts after it. If the ID
        // is never found, the whole collection is emptied and the method returns false.
        while(itor.hasNext() && failedNotFound) {
            IInfoObject infoObject = (IInfoObject) itor.next();

            if (infoObject.getID() == matched) {
                if (!results.getFailedObjs().containsKey(new Integer(matched))) {
                    results.getFailedObjs().put(new Integer(matched), infoObject.getTitle());
                }
                failedNotFound = false;
            }

            //break out and continue processing
            itor.remove();
        }
        
        return objs.size() > 0;
    }


    /**
     * Redirect to bulkresults page
     * @throws IOException, ServletException
     * @throws SDKException
     * @throws ClientActionException e
     */
    protected void postBulkUpdate() throws IOException, ServletException, SDKException, ClientActionException {
        postBulkUpdate(null);
    }
    
    /**
     * Redirect to bulkresults page
     * @param actionEvent The action event
     * @throws IOException, ServletException
     * @throws SDKException
     * @throws ClientActionException e
     */
    protected void postBulkUpdate(ActionEvent actionEvent) throws IOException, ServletException,
            SDKException, ClientActionException {
        // Posts the failure list to bulkresults.faces as numbered pairs, in the HashMap's
        // iteration order, together with contextPath, actId and service. With two failures the map
        // holds failedObjName0/failedObjReason0 and failedObjName1/failedObjReason1. Names and
        // reasons are HTML-encoded before posting.
        FacesContext context = FacesContext.getCurrentInstance();
        Map parameterMap = new HashMap();

        String contextPath = getActionModel().getActionSequence().currentAction().getContextPath();
        parameterMap.put("contextPath", contextPath);
        parameterMap.put("actId", String.valueOf(getActionModel().getActionSequence()
                .currentAction().getId()));
        parameterMap.put("service", getApplicationService());
        // Only IDs in failedObjs are walked, so reasons recorded for IDs that were never matched
        // to an object are not posted.
        HashMap objs = results.getFailedObjs();
        HashMap reasons = results.getFailureReasons();
        
        int index = 0;
        
        Iterator itor = objs.keySet().iterator();
        int id;
        
        while (itor.hasNext()) {
            id = Integer.parseInt(String.valueOf(itor.next()));
            
            parameterMap.put("failedObjName" + String.valueOf(index), Encoder
                    .encodeHTML(String.valueOf(objs.get(new Integer(id)))));
            parameterMap.put("failedObjReason" + String.valueOf(index), Encoder
                    .encodeHTML(String.valueOf(reasons.get(new Integer(id)))));
            index++;
        }
       
        //If there are no results to display, just go back to the list page
        if (objs.size() == 0) {
            // With no failed objects, the normal post-update navigation is used instead of the
            // results page.
            postUpdate(actionEvent);
        }
        else {
            String url = contextPath + "/jsp/common/bulkresults.faces";
            JSFUtils.postToUrl(context, url, 0, parameterMap);
        }
    }

    /**
     * This method should be overriden if there are specific properties to set based on your booster page.
     * 
     * @throws SDKException
     * @throws ClientActionException e
     */
    protected void setObjectProperties() throws SDKException, ClientActionException {
    }

     /**
      * Commits a change to the CMS
      * 
      * @throws SDKException
      * @throws ClientActionException e
      */
    protected void commitChanges() throws SDKException, ClientActionException {
        // commit the single object
        getActionModel().saveChanges();
    }

    /**
     * Redirect to the ESL
     * 
     * @throws IOException, ServletException
     * @throws SDKException
     * @throws ClientActionException e
     */
    protected void postUpdate() throws IOException, ServletException, SDKException, ClientActionException {
        postUpdate(null);
    }
    
    /**
     * Redirect to the ESL
     * @param actionEvent The action event
     * @throws IOException, ServletException
     * @throws SDKException
     * @throws ClientActionException e
     */
    protected void postUpdate(ActionEvent actionEvent) throws IOException, ServletException, SDKException, ClientActionException {
        // Ends in one of three ways. It redirects to the next action in the sequence, or redirects
        // back to the current action when the event came from a component with ID "applyButton",
        // or closes the page. On every normal exit responseComplete is called, so JSF does not
        // render its own view after the redirect or script has been written.
        FacesContext context = FacesContext.getCurrentInstance();
        HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();
        HttpServletRequest request = getRequest();

        ActionSequence actionSequence = getActionModel().getActionSequence();
        if (null != actionSequence.nextAction()) {
            // there is another action, forward to that page
            String nextActionUrl = actionSequence.nextAction().getUrl();
            String url = ActionHelper.getContextPath(request, actionSequence.nextAction()
                    .getContextPath())
                    + nextActionUrl;
            // the next page runs as the next action of the sequence
            String redirectUrl = ActionHelper.createActionUrl(request, url,
                    String.valueOf(actionSequence.nextAction().getId()), null);
            ClientUtils.redirectToUrl(response, redirectUrl, 0);
        }
        else if (actionEvent != null && actionEvent.getComponent().getId().equals("applyButton")) {
                
                final String url = ActionHelper.getContextPath(request, actionSequence.currentAction().getContextPath())
                + actionSequence.currentAction().getUrl();

                // actId is read raw from the request here, not from the validated data used by
                // getActionID.
                String actId = request.getParameter("actId");
                String extraParams = request.getParameter("extraParams");
                // Defaults to "showApply=true" when the request carries no extraParams.
                if (extraParams == null) {
                    extraParams = "showApply=true";
                }
                String redirectUrl = ActionHelper.createActionUrl(request, url, actId, extraParams);
                ClientUtils.redirectToUrl(response, redirectUrl, 0);

        } else {
            // this was the last action in the set.  Close the page...
            if (ActionHelper.CONTEXT_TYPES.singlepage.toString().equals(actionSequence.getContext())) {
                // for singlepage context, just need to call the JavaScript on the parent and let
                // it handle the remaining work to close and refresh home page.
                ClientUtils.callParentJSFunction(response, "submitNext", 
                        0);

            }
            else {
                // For other action contexts, we need to call the onDone function to close the popup window.
                final String contextPath = ActionHelper.getContextPath(request, actionSequence
                        .currentAction().getContextPath());
                // Non-singlepage contexts close the popup through the "done" callback, using the
                // current action's context path and action ID.
                ActionHelper.onDoneOrCancelCallback(response, contextPath,
                        "done", getActionID());
            }
        }
        context.responseComplete();
    }

    /**
     * Called by generated code to go backwards in an action set.
     * @return The outcome
     */
    public String previousAction(){
        // getActionModel is called first, so the model exists even while validatedRequestData is
        // still null. In that case the sequence is rebuilt from the action ID, the context and the
        // IDs of the current objects, with an empty array when there are none.
        try{
            ActionSequence actionSequence = getActionModel().getActionSequence();
            HttpServletRequest request = getRequest();

            if (validatedRequestData == null) {
                // complete initialization to obtain the session login info
                super.initBean(request);
                Collection coll = getInfoObjectIDs();
                int[] idArray = new int[(coll != null) ? coll.size() : 0];
                if (coll != null) {
                    int i = 0;
                    for (Iterator iter = coll.iterator(); iter.hasNext();) {
                        Integer id = (Integer) iter.next();
                        idArray[i] = id.intValue();
                        i++;
                    }
                }
                actionSequence = new ActionSequence(Integer.parseInt(getActionID()),
                        getActionContext(), ClientUtils.getInfoStore(getEnterpriseSession()),
                        idArray, getProductLocale());
            }

            FacesContext context = FacesContext.getCurrentInstance();
            HttpServletResponse response = (HttpServletResponse) context.getExternalContext()
                    .getResponse();

            IActionSequenceElement prevAction = actionSequence.previousActionInSet();
            // A missing previous action is thrown and ends up as an error message through the
            // catch below, not as a navigation.
            if (null == prevAction) {
                throw ClientUtils.createExceptionWithResourceString(getWebUtilBundle(),
                        "ErrorCannotFindPreviousAction", null);
            }

            // The model is cleared before the redirect to the previous page, so the next request
            // builds a fresh one through ensureSession.
            actionModel = null;

            // the previous page runs as the previous action of the sequence. responseComplete
            // then stops JSF from rendering the current view after the redirect.
            String prevUrl = ActionHelper.getContextPath(request, prevAction.getContextPath()) + prevAction.getUrl();
            ClientUtils.redirectToUrl(response, ActionHelper.createActionUrl(request, prevUrl,
                    String.valueOf(prevAction.getId()), null), 0);
            context.responseComplete();

        } catch (Exception e){
            LOG.warn("", e);
            if (e.getMessage() == null) {
                createErrorMessage(ClientUtils.getLocalizedString(getWebUtilBundle(), "general.error.update") + e.toString());
            }
            else {
                createErrorMessage(e.getMessage());
            }
        }
        return "";
    }

    /**
     * @param coll The Collection of Integer's to convert
     * @return The converted Collection of Integers
     */
    private static int[] toIntArray(Collection coll) {
        int[] idArray = new int[coll.size()];
        int i = 0;
        for (Iterator iter = coll.iterator(); iter.hasNext();) {
            Integer id = (Integer) iter.next();
            idArray[i] = id.intValue();
            i++;
        }
        return idArray;
    }
    
    /**
     * Closes the page - performs JS call to return focus to browser's main window and close the 
     * popup window used for the action (if any).
     * 
     * @return The outcome
     */
    public String cancel() {
        return cancel("cancel");
    }
    
    /**
     * Same as #cancel but refreshes the parent infoview page.
     * 
     * {@link #cancel}
     * @return The outcome
     */
    public String cancelRefreshParent() {
        return cancel("done");
    }

    /**
     * The finally block always sends the done or cancel callback and completes the response, even
     * when cancelling the model fails and the catch returns early.
     */
    private String cancel(String doneOrCancel) {
        // Resolved while the model and its delta store still exist.
        final String contextPath = getContextPath();
        try {
            getActionModel().cancel();
            // The model is cleared only after a successful cancel. On failure the old model stays
            // cached.
            actionModel = null;
        }
        catch (ClientActionException e) {
            LOG.warn("", e);
            return "";
        }
        catch (SDKException e) {
            LOG.warn("", e);
            return "";
        }
        finally {
            FacesContext context = FacesContext.getCurrentInstance();
            JSFUtils.resetViewRoot(true);
            try {
                ActionHelper.onDoneOrCancelCallback((HttpServletResponse)
                    context.getExternalContext().getResponse(),
                    contextPath, doneOrCancel, getActionID());
            }
            catch (IOException e) {
                LOG.warn("", e);
            }
            context.responseComplete();
        }
        return "";
    }
    
    /**
     * Gets the Help URL
     * 
     * @return The help URL
     * @UifdBound
     */
    public String getHelpURL() {
        try {
            return getActionModel().getActionSequence().currentAction().getHelpUrl();
        }
        catch (Exception e) {
            LOG.warn("", e);
            return "";
        }
    }

    /**
     * @return The display name for the action
     * @UifdBound
     */
    public String getDisplayName() {
        try {
            return getActionModel().getActionSequence().currentAction().getDisplayName();
        }
        catch (Exception e) {
            LOG.warn("", e);
            return "";
        }
    }
    
    /**
     * Gets whether or not the page can be editted - after considering applied rights
     * specified in the JSP.
     *
     * @return false if the page cannot be editted
     * @UifdBound
     */
    public boolean getCanEdit() {
        try {
            // Errors count as not editable, which makes doUpdate refuse the update.
            return getActionModel().getCanEdit();
        }
        catch (Exception e) {
            LOG.warn("", e);
            return false;
        }
    }

    /**
     * Gets the ID of the temporary object stored in the session
     * and sent as name-value pair in hidden field "deltaId".
     * 
     * @return The ID of the temp object
     * @UifdBound
     */
    public String getTempObjectID() {
        try {
            // A delta ID of 0 or less means there is no in-memory InfoObject; return an empty
            // string instead so that later requests do not look up a non-existent delta.
            int deltaId = getActionModel().getDeltaID();
            if (deltaId <= 0) {
                return "";
            }
            return String.valueOf(deltaId);
        }
        catch (Exception e) {
            LOG.warn("", e);
            return "";
        }
    }
    
    /**
     * Copies the object's timestamps as a comma separated string
     * 
     * @param coll The Collection of IInfoObjects 
     * @return The list of timestamps
     * @throws SDKException
     */
    private String getObjectTimestamps(IInfoObjects coll) throws SDKException {
        // Joins the getTime() millisecond values of each object's update timestamp with commas, in
        // iteration order. Two objects give, for example, "1000,2000", and an empty collection
        // gives "".
        StringBuffer buffer = new StringBuffer();
        Iterator iter = coll.iterator();
        while (iter.hasNext()) {
            IInfoObject obj = (IInfoObject)iter.next();
            if (buffer.length() > 0) {
                buffer.append(",");
            }
            buffer.append(obj.getUpdateTimeStamp().getTime());
        }
        return buffer.toString();
    }

    /**
     * Gets the most recent time stamp for the info object for which actions are being performed - as a string.
     * 
     * @return The last update time stamp as a string
     * @UifdBound
     */
    public String getLastUpdateTS() {
        // Once the page has a 'ts' parameter, its raw value is echoed back. The hidden field thus
        // keeps the timestamps read when the page was first shown, not the objects' current ones.
        // Only SDKException and ClientActionException are mapped to "".
        try {
            // Without existing InfoObjects there is no timestamp to report.
            IActionModel model = getActionModel();
            if (!model.usingExistingInfoObjects()) {
                return "";
            }
            
            // if the 'ts' query param is defined, reuse the same value again
            if (getValidatedRequestData().containsKey("ts")) {
                return getValidatedRequestData().getRawValue("ts");
            }
            
            // No 'ts' query param yet, so we'll use the current timestamp of the object.
            return getObjectTimestamps(model.getInfoObjects());
        }
        catch (SDKException e) {
            LOG.warn("", e); // ignore, return an empty string
            return "";
        }
        catch (ClientActionException e) {
            LOG.warn("", e); // ignore, return an empty string
            return "";
        }
    }

    /**
     * Gets context path relative to the id of the CE2.0 web application.
     * 
     * @return the context path for the application
     * @UifdBound
     */
    public String getContextPath() {
        // "./" is returned when the model or the current action cannot be resolved.
        try{
            return ActionHelper.getContextPath(getRequest(), getActionModel().getActionSequence().currentAction().getContextPath());
        }
        // return './' in case there was an error 
        // getting the app id from the session
        catch (Exception e){
                LOG.warn("", e);
            return "./";
        }
    }

    /**
     * The root of the context path that refers to the webapp's root folder.
     * 
     * @return The context path to the root
     * @UifdBound
     */
    public String getContextPathToRoot() {
        // Drops the last path segment, so "/app/web" gives "/app". When getContextPath fell back
        // to "./" the result is ".". A path without '/' makes substring throw, and "./" is
        // returned.
        try {
            String context = getContextPath();
            return context.substring(0, context.lastIndexOf('/'));
        }
        catch (Exception e) {
            LOG.warn("", e);
            return "./";
        }
    }

    /**
     * Gets the action sequence model.
     * 
     * @return The Action Sequence Model
     * @UifdBound
     */
    protected ActionSequence getActionSequence() {
        try {
            return getActionModel().getActionSequence();
        }
        catch (Exception e) {
            LOG.warn("", e);
            return null;
        }
    }

    /**
     * Determines if there is a previous action in this set.
     * 
     * @return True if there is a previous action in the set
     * @UifdBound
     */
    public boolean getHasPreviousActionInSet(){
        try {
            // Returns false when the model cannot be resolved, which hides the previous buttons in
            // the page template above.
            return getActionModel().getActionSequence().previousActionInSet() != null;
        }
        catch (Exception e) {
            LOG.warn("", e);
            return false;
        }
    }

    /**
     * Determines if there is a next action in this set.
     * @return True if there is a next action in the set
     * @UifdBound
     */
    public boolean getHasNextActionInSet() {
        try {
            return getActionModel().getActionSequence().nextActionInSet() != null;
        }
        catch (Exception e) {
            LOG.warn("", e);
            return false;
        }
    }

    /**
     * Gets the data object for this bean.
     * 
     * @return The data object for this bean
     * @UifdBound
     */
    public IDataObject getDataObject() {
        return dataObject;
    }

    /**
     * Sets the data object for this bean.
     * 
     * @param dataObject The dataObject for this bean
     */
    protected void setDataObject(IDataObject dataObject) {
        this.dataObject = dataObject;
    }

    /**
     * @return The results for any operation that has been run
     * @see com.torvevia.webutil.jsf.clientaction.BulkResultsItem
     */
    public final BulkResultsItem getResults(){
        return results;
    }
    
    public void addFailureResult(IInfoObject obj, String reason) {
        int id = obj.getID();
        
        BulkResultsItem localResults = getResults();

        // The first recorded failure for an ID wins. Title and reason are stored together, so they
        // stay paired.
        if (!localResults.getFailedObjs().containsKey(new Integer(id))) {
            localResults.getFailureReasons().put(new Integer(id), reason);
            localResults.getFailedObjs().put(new Integer(id), obj.getTitle());
        }
    }

}
