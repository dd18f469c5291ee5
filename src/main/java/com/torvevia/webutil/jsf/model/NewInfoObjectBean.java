/*
 * Abstract page bean that prepares and saves a new InfoStore object whose kind and parent folder
 * come from subclasses. On initialization it builds an unsaved object from the plugin for that
 * kind and resets the title, the description and the create-permission flag; the page then binds
 * the title and description through the setters. update() repeats the permission check, copies the
 * parent ID, title and description onto the object, saves it and redirects to the object's
 * properties tab, using the validated "service" parameter as the URL prefix. If update fails,
 * fromUpdate stays set, so the next initBean skips reinitialization once, keeping what the user
 * typed, and then clears the flag.
 */
package com.torvevia.webutil.jsf.model;

import com.torvevia.webutil.ClientUtils;
import com.torvevia.webutil.ValidParameter;
import com.torvevia.webutil.ValidatedRequestData;
import com.torvevia.webutil.clientaction.ActionHelper;
import com.torvevia.webutil.clientaction.ClientActionException;
import com.torvevia.webutil.clientaction.ClientActionValidatedData;
import com.torvevia.webutil.jsf.JSFUtils;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginMgr;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Model implementation for the New Object pages.
 */
public abstract class NewInfoObjectBean extends BasicPageBean implements Serializable
{
    /**
     * The maximum length of a new InfoObject's title.
     */
    public static final int MAX_INFOOBJECT_TITLE_LENGTH = 100;

    protected boolean fromUpdate   = false;
    private IInfoObject newInfoObject;
    private boolean canCreate;
    private String title;
    private String desc;


    /**
     * Returns the unique plugin ID for the application usually "CrystalReports.Report", "FullClient.Folder", and so on.
     */
    protected abstract String getObjKind(HttpServletRequest request);

    /**
     * Returns the ID of the InfoObject in which this page will create new documents.
     */
    protected abstract int getParentID(HttpServletRequest request);

    /**
     * Returns the string that will be used to represent the main label of the page.
     */
    public abstract String getTitleLabel();

    protected void initBean(HttpServletRequest request) throws Exception
    {
        // Skipped right after a failed update() so the unsaved object and the entered title and
        // description survive the redisplay.
        if(!fromUpdate)
        {
            super.initBean(request);
            initNewInfoObject(request);
            initNewObjectProperties(request);
        }
        // Cleared so that only one initialization is skipped per update.
        fromUpdate = false;
    }

    // Not public, but it's not ready to be overridden
    private void initNewInfoObject(HttpServletRequest request) throws SDKException
    {
        IInfoStore infoStore = getInfoStore(request);
        IPluginMgr plgMgr = infoStore.getPluginMgr();
        String objKind = getObjKind(request);
        IPluginInfo plgInfo = plgMgr.getPluginInfo(objKind);
        // The object is only added to a new in-memory collection; nothing reaches the server until
        // commitNewInfoObject calls save().
        IInfoObjects newColl = infoStore.newInfoObjectCollection();
        newInfoObject = newColl.add(plgInfo);
    }

    protected void initNewObjectProperties(HttpServletRequest request) throws SDKException, ClientActionException
    {
        canCreate = isCreateAllowed(request);
        // Each full initialization discards earlier input by resetting the title and description
        // to empty strings.
        title = "";
        desc = "";
    }

    protected boolean isCreateAllowed(HttpServletRequest request) throws SDKException, ClientActionException
    {
        int pid = getParentID(request);
        // A parent ID of zero or less skips the check and allows creation.
        if(pid > 0)
        {
            // queryInfoObject throws InvalidObjectID when the parent is not found, so a missing
            // parent fails the init or update rather than returning true.
            IInfoObject parentObject = queryInfoObject(getInfoStore(request), pid, "SI_ID");
            if(parentObject != null)
                return ClientUtils.ObjectHasRight(parentObject, null, 1, false);
        }
        return true;
    }

    public String update()
    {
        fromUpdate = true;
        HttpServletRequest request = getRequest();
        try
        {
            // Rebuilds the session state and the new object only when no object exists yet, so a
            // bean that already holds one reuses it.
            ensureSession();
            // Refreshed here so getCanCreate reflects the user's rights at the time of the post.
            canCreate = isCreateAllowed(request);
            setNewInfoObjectProperties(request);
            commitNewInfoObject(request);
            postUpdate();
        }
        catch(Exception e)
        {
            // An exception without a message gets the generic localized update error followed by
            // e.toString().
            if(e.getMessage()==null){
                ResourceBundle baseBundle = ClientUtils.getBundle("com.torvevia.webutil.jsf.Strings", getLocale());
                createErrorMessage(baseBundle.getString("ErrorUpdate") + e.toString());
            } else {
                createErrorMessage(ClientUtils.getLocalizedMessage(e, getLocale()));
            }
        }

        // The same empty outcome is returned on success and failure; on success the redirect
        // issued by postUpdate takes over the response.
        return "";
    }

    protected void ensureSession() throws SDKException, ClientActionException
    {
        if(newInfoObject == null)
        {
            try
            {
                HttpServletRequest request = getRequest();
                // Calls the parent initBean directly, bypassing this class's initBean so the title
                // and description bound from the form are not reset.
                super.initBean(request);
                initNewInfoObject(request);
            }
            catch(SDKException e)
            {
                // Declared exception types are rethrown unchanged, and any other exception is
                // wrapped in a ClientActionException.
                throw e;
            }
            catch(ClientActionException e)
            {
                throw e;
            }
            catch(Exception e)
            {
                throw new ClientActionException(e);
            }
        }
    }

    protected void setNewInfoObjectProperties(HttpServletRequest request) throws SDKException, ClientActionException
    {
        // The parent is read from the current request, so it must be available on the post as well
        // as on the first load.
        newInfoObject.setParentID(getParentID(request));
        newInfoObject.setTitle(title);
        newInfoObject.setDescription(desc);
    }

    protected void commitNewInfoObject(HttpServletRequest request) throws SDKException
    {
        newInfoObject.save();
    }

    protected void postUpdate() throws SDKException, IOException
    {
        // Cleared so the next initialization builds a fresh object.
        fromUpdate = false;

        // For example, with service "svc", kind K and ID 42 the URL is
        // "svc?service=objurl&kind=K&objId=42&tab=properties".
        String objUrl = getApplicationService() + "?service=objurl";
        objUrl = objUrl + "&kind=" + newInfoObject.getKind() + "&objId=" + newInfoObject.getID() + "&tab=properties";

        JSFUtils.redirectToUrl(FacesContext.getCurrentInstance(), objUrl, 0);
    }

    /**
     * Returns the new InfoObject that this page creates.
     */
    public IInfoObject getNewInfoObject()
    {
        return newInfoObject;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getTitleMaxLength()
    {
        return MAX_INFOOBJECT_TITLE_LENGTH;
    }

    public String getDescription()
    {
        return desc;
    }

    public void setDescription(String desc)
    {
        this.desc = desc;
    }

    public boolean getCanCreate() { return canCreate;}

    protected static IInfoStore getInfoStore(HttpServletRequest request) throws SDKException
    {
        IEnterpriseSession es = ActionHelper.getEnterpriseSession(request);
        return (IInfoStore)es.getService("", "InfoStore");
    }

    protected static IInfoObject queryInfoObject(IInfoStore infoStore, int infoObjectID, String properties) throws SDKException
    {
        // Negative IDs are rejected before querying; zero is still queried.
        if(infoObjectID < 0)
            throw new SDKException.InvalidObjectID(infoObjectID);
        // For properties "SI_ID" and ID 42 the query becomes "select SI_ID from ci_appobjects,
        // ci_systemobjects, ci_infoobjects where si_id = 42".
        String query = "select ";
        query += properties;
        query += " from ci_appobjects, ci_systemobjects, ci_infoobjects where si_id = ";
        query += String.valueOf(infoObjectID);
        IInfoObjects infoColl = infoStore.query(query);
        // Returns the first match; an empty or null result throws InvalidObjectID.
        if(infoColl != null && infoColl.size() > 0)
            return (IInfoObject)infoColl.get(0);
        throw new SDKException.InvalidObjectID(infoObjectID);
    }

    protected ValidatedRequestData initValidatedRequestData(HttpServletRequest request)
    {
        return new ClientActionValidatedData(request);
    }

    /**
     * <p>Return <code>String</code> containing the URL prefix
     * that is needed to construct an InfoObject retrieval URL.</p>
     * <p>The returned String is the <code>
     * validatedRequestData</code> parameter <code>service</code>.</p>
     *
     * @return application Service URL, or null if not available.
     */
    public final String getApplicationService()
    {
        String appServiceUrl = null;
        // Returns null when there is no validated request data or no "service" parameter.
        if(validatedRequestData != null)
        {
            if(validatedRequestData.containsKey("service"))
            {
                ValidParameter appUrlParam = (ValidParameter)validatedRequestData.get("service");
                if(appUrlParam != null)
                    appServiceUrl = appUrlParam.getStringValue();
            }
        }
        return appServiceUrl;
    }

    protected void addParametersForErrorRedirect(Map parameterMap){
        putValidatedParam(parameterMap, "objIds");
        putValidatedParam(parameterMap, "actId");
        putValidatedParam(parameterMap, "loc");
        putValidatedParam(parameterMap, "ctx");
        putValidatedParam(parameterMap, "appCtxData");
    }

    /**
     * Copies only parameters that are present, stored in their toString form; missing keys leave
     * the map unchanged.
     */
    protected void putValidatedParam(Map parameterMap, String key){
        if(validatedRequestData!=null){
            ValidParameter validParam = (ValidParameter)validatedRequestData.get(key);
            if(validParam!=null){
                parameterMap.put( key, validParam.toString());
            }
        }
    }

    protected void handleInitException(Exception e)
    {
        Locale locale = getLocale();
        String appServicesUrl = getApplicationService();
        // Without a service URL no error page address can be built, so the localized message is
        // shown on the current page.
        if(appServicesUrl==null)
        {
            createFatalMessage(ClientUtils.getLocalizedMessage(e, locale));
            return;
        }

        Map parameterMap = new HashMap();
        addParametersForErrorRedirect(parameterMap);
        // The error page uses the same service prefix, with the collected request parameters
        // passed along.
        appServicesUrl += "?service=error";
        try
        {
            ClientActionBean.redirectToErrorPage(e, locale, appServicesUrl, parameterMap);
        }
        catch(IOException ioex)
        {
            // If the redirect itself fails, the original exception's message is shown as a fatal
            // message instead.
            createFatalMessage(e.getLocalizedMessage());
        }
    }
}
