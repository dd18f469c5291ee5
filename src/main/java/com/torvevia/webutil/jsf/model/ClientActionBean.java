package com.torvevia.webutil.jsf.model;

import com.torvevia.sdk.plugin.desktop.deltastore.IDeltaStore;
import com.torvevia.webutil.ClientUtils;
import com.torvevia.webutil.ValidParameter;
import com.torvevia.webutil.ValidatedRequestData;
import com.torvevia.webutil.clientaction.ActionHelper;
import com.torvevia.webutil.clientaction.ActionSequence;
import com.torvevia.webutil.clientaction.ClientActionException;
import com.torvevia.webutil.clientaction.ClientActionValidatedData;
import com.torvevia.webutil.clientaction.IActionSequenceElement;
import com.torvevia.webutil.jsf.JSFUtils;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.faces.context.FacesContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *This bean is used by client action pages.  It performs basic access to the content applications
 *Content API [information store].  Also performs actions on content objects given a delta store id, action id,
 *and context required for page generation and action delta management.
 */
public abstract class ClientActionBean extends BasicPageBean implements Serializable
{
	private static final String RESOURCE_BUNDLE = "com.torvevia.webutil.jsf.Strings";

	private IInfoObjects infoObjects;
	
	protected IDeltaStore deltaStore;

	//Current information object being edited
	protected IInfoObject infoObject;



	//ID of the information object(s) being edited, none if new object
	private List infoObjectIds;


	//Access level for the current information object being edited or created
	private boolean canEdit = false;
	
	//Time stamp of last update on the objects(s) for edit conflict comparison
	private String lastUpdateTS;


	//Sequence of client actions being performed
	private ActionSequence actionSequence;

	//Get the webutil resourcebundle
	private ResourceBundle getWebUtilBundle()
	{
		return ClientUtils.getBundle(RESOURCE_BUNDLE,getLocale());
	}
	
	/**
	 * Query for first depth i.e. server selected properties of the object(s)
	 * @param request
	 * @throws Exception
	 */
	protected void initBean(HttpServletRequest request) throws Exception
	{
		super.initBean(request);
		initInfoObjectIDs();
		initDeltaStore(request);// handle deltastore first as the info objects are added...
		initInfoObjects(request);
		setUpdateTimeStamps();
	}
		
	/**
	 * Extract the id(s) of the objects in the collection
	 */
	private void initInfoObjectIDs()
	{
		infoObjectIds = null;
		if (getValidatedRequestData() != null && getValidatedRequestData().containsKey("objIds"))
		{
			infoObjectIds = (List) ((ValidParameter) getValidatedRequestData().get("objIds")).castValue(List.class);
		}
	}
	
	/**
	 * Initialize the IInfoObjects in the bean. Throw an exception if they don't exist because
	 * the bean is useless without them.
	 * If the objects do not exist, we are in the creation case. Therefore,
	 * the deltastore if not null is used to buid the temp object with the correct attributes.
	 */
	private void initInfoObjects(HttpServletRequest request) throws SDKException, ClientActionException
	{
		Collection ids = getInfoObjectIDs();
		if (isNewInfoObject())// This is a creation
		{			
			if (deltaStore == null)
			{
				// Don't create a client action element without specifying it in the 
				// client action trigger defining the process
				return;
			}
			// assume object kind is specified as the parameter to the client action 
			ValidParameter kindParam = (ValidParameter) validatedRequestData.get("newObjKind");
			String kind = kindParam == null ? null : kindParam.getStringValue();
			if( kind == null || kind.equals("") )
			{
				throw ClientUtils.createExceptionWithResourceString(getWebUtilBundle(), "ErrorMissingInfoObjectIDParam", null);
			}
			IPluginInfo plugin = getInfoStore(request).getPluginMgr().getPluginInfo(kind);
			infoObjects = getInfoStore(request).newInfoObjectCollection();		
			infoObject = infoObjects.add(plugin);
			//initialize the object by its kind - all standard properties will be filled inautomatically
			//manually fill necessary app properties: in this case required for the query
			infoObject.properties().setProperty(CePropertyID.SI_UPDATE_TS, new Date());
			
			// we are in the special case of creation: apply the newObjDelta delta on the newly created object
			String delta = deltaStore.getStoredDelta("newObjDelta");
			infoObject.applyDelta(delta);	
		}
		else//existing info object(s)
		{
			infoObjects = queryInfoObjects(getInfoStore(request), ids, getProperties());		
			if(isBulkAction())
			{
				
			}
			else
			{
				if (infoObjects.size() < 1)//no objects returned
				{
					throw new SDKException.InvalidObjectID(getInfoObjectID());
				}
				else if (infoObjects.size() > 1)//multiple objects, cannot edit single
				{
					throw new ClientActionException("common.error.general");
				}
				else
				{
					infoObject = (IInfoObject)infoObjects.get(0);
				}
			}
			applyDelta();
		}
		canEdit = canEditObjects();			
	}
	
	/**
	 * If there is a delta store, load it. Else create it with the set of 
	 * actions as k-v pairs.
	 * @param request
	 * @throws SDKException
	 * @throws ClientActionException
	 */
	private void initDeltaStore(HttpServletRequest request) throws SDKException, ClientActionException
	{
		int actionID = getActionID();
		actionSequence = null;
		deltaStore = queryDeltaStore(request);
		if (deltaStore == null)
		{
			actionSequence = new ActionSequence(actionID,getActionContext(),getInfoStore(request),getInfoObjectIDsArray(),getLocale());	
			if (!actionSequence.isASingleAction())
			{
				deltaStore = createDeltaStore(request, actionSequence);
			}
		}
		else
		{	
			actionSequence = new ActionSequence(deltaStore,actionID,getActionContext());	
		}
	}
	
	/**
	 * Obtain the actionID. The actionID should always be a 
	 * valid parameter. 
	 * @return the actionID. Always > 0. 
	 * @throws ClientActionException when the actionID is not present or invalid
	 */
	private int getActionID() throws ClientActionException
	{
		ValidParameter actionIDParam = (ValidParameter) validatedRequestData.get("actId");
		if (actionIDParam != null)
		{			
			int actionID = ((Integer) actionIDParam.castValue(Integer.class)).intValue();
			if (actionID > 0)
			{																		
				return actionID;
			}
		}			
		throw ClientUtils.createExceptionWithResourceString(getWebUtilBundle(),"ErrorMissingClientActionIDParam",null);					
	}
	
	/**
	 * Handles initializing the IInfoObejct. Overriden since IInfoObjects are used.
	 */
	protected void initInfoObject(HttpServletRequest request) throws SDKException, ClientActionException
	{
		initInfoObjects(request);
	}

	/**
	 * Handles creating a ClientActionValidatedData, so that getValidatedRequestData will return the correct type
	 * to support the needed valid parameters
	 */
	protected ValidatedRequestData initValidatedRequestData(HttpServletRequest request)
	{
		return new ClientActionValidatedData(request);
	}
	
	/**
	 * Requery the info object, if coming in from a GET request http.  Otherwise, the
	 * session will have been restored excluding the deltas so the info objects can
	 * be re-queried as a side effect of the session restoration.
	 */
	protected void requeryInfoObjects(HttpServletRequest request) throws Exception
	{
		if (infoObjectIds == null)
		{
			ensureSession();
		}
		else	
		{
			initInfoObjects(request);
		}
	}
	
	/**
	 * Bulk and non bulk objects should override this property to select the 
	 * first depth i.e. server selected properties.
	 */
	abstract protected String getProperties();
	
	/**
	 * Bulk action can return a non null deltastoreID with an empty set of
	 * Infoobjects
	 * @return true if this client action can act on multiple objects
	 */
	abstract protected boolean isBulkAction();
	
	/**
	 * @return the first info object, or null if there is none
	 */
	public final IInfoObject getInfoObject()
	{
		if (infoObjects != null && infoObjects.size() > 0)
		{
			return (IInfoObject) infoObjects.get(0);
		}
		return null;
	}
	
	/**
	 * If the user wishes to retrieve the IInfoObjects for the created objects, they 
	 * can do so here after the ClientAction has been commmited. The caller must ensure that
	 * the IDeltaStore has been committed first. 
	 * @return the objects
	 */
	public final IInfoObjects getInfoObjects()
	{
		return infoObjects;
	}
	
	/**
	 * Query a single info object by its id - using a collection of properties that
	 * have been added at initial depth when the object was returned.
	 * @param infoStore - server's info store
	 * @param infoObjectID - the id of object to query
	 * @param properties - the property collection for requery
	 * @return the new info object built of all properties
	 * @throws SDKException
	 */
	protected static IInfoObject queryInfoObject(IInfoStore infoStore, int infoObjectID, String properties)
												throws SDKException
	{	
		if (infoObjectID < 0)
		{	
			throw new SDKException.InvalidObjectID(infoObjectID);
		}	
		String query = "select ";
		query += properties;
		query += " from ci_appobjects, ci_systemobjects, ci_infoobjects where si_id = ";
		query += String.valueOf(infoObjectID);
		IInfoObjects infoColl = infoStore.query(query);
		if (infoColl != null && infoColl.size() > 0)
		{
			return (IInfoObject)infoColl.get(0);
		}
		else
		{
			throw new SDKException.InvalidObjectID(infoObjectID);
		}		
	}
	
	/**
	 * Query multiple objects a list of object ids. If the list of ids contains only one element a valid
	 * SQL query will still be formed
	 * @param infoStore store - server's info store
	 * @param infoObjectIds - collection of object is to query on
	 * @param properties - the property collection for requery
	 * @return the queried objects, or null if no ids were given
	 * @throws SDKException
	 * @throws ClientActionException
	 */
	protected static IInfoObjects queryInfoObjects(IInfoStore infoStore, Collection infoObjectIds, String properties)
													throws SDKException, ClientActionException
	{
		if (infoObjectIds.size() < 1)
		{	
			return null;
		}
		StringBuffer idString = new StringBuffer();
		boolean first = true;
		Iterator iter = infoObjectIds.iterator();
		while (iter.hasNext())
		{
			Integer tId = (Integer) iter.next();
			if (tId.intValue() < 0)
			{
				throw new SDKException.InvalidObjectID(tId);
			}
			if (first)
			{
				first = false;
			}
			else
			{
				idString.append(',');
			}
			idString.append(tId);
		}
		String query = "select ";
		query += properties;
		query += " from ci_appobjects, ci_systemobjects, ci_infoobjects where si_id in (";
		query += idString;
		query += ")";
		return infoStore.query(query);
	}
	
	/**
	 * In request scope, and if the bean's session have been lost, reattempt to
	 * re-initialize the bean parameters (first query).  This is necessary to support
	 * http GET requests, as well as to re-instantiate the session if lost.
	 * @throws SDKException
	 * @throws ClientActionException 
	 */
	protected void ensureSession() throws SDKException, ClientActionException
	{
		if (infoObjects == null || infoObject == null)
		{
			try
			{
				HttpServletRequest request = getRequest();
				super.initBean(request);
				initInfoObjectIDs();
				initDeltaStore(request);
				initInfoObjects(request);
			}
			catch (SDKException e)
			{
				throw e;
			}
			catch (ClientActionException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new ClientActionException(e);
			}
		}
	}
	
	/**
	 * Query a single info object by the id given in the request, using the
	 * properties of this bean
	 * @return the new info object
	 * @throws SDKException
	 * @throws ClientActionException
	 */
	protected IInfoObject queryInfoObject(HttpServletRequest request) throws SDKException, ClientActionException
	{
		IInfoStore infoStore = getInfoStore(request);		
		return queryInfoObject(infoStore, getInfoObjectID(request), getProperties());
	}

	/**
	 * Used by subclasses to access the current info object id
	 * @return
	 */
	public final int getInfoObjectID()
	{
		if (infoObjectIds == null)
		{
			initInfoObjectIDs();
		}
		if (!infoObjectIds.isEmpty())
		{
			return ((Integer) infoObjectIds.get(0)).intValue();
		}
		else
		{	
			throw new UnsupportedOperationException();
		}
	}
	public final Collection getInfoObjectIDs()
	{
		if (infoObjectIds == null)
		{
			initInfoObjectIDs();
		}
		if (infoObjectIds == null)
		{	
			return Collections.unmodifiableCollection(new ArrayList());
		}
		return Collections.unmodifiableCollection(infoObjectIds);
	}
	private int[] getInfoObjectIDsArray()
	{
		Collection idColl = getInfoObjectIDs();
		if (idColl == null)
		{	
			return null;
		}
		int [] idArray = new int[idColl.size()];
		int i = 0;
		Iterator iter = idColl.iterator();
		while (iter.hasNext())
		{
			Integer id = (Integer) iter.next();
			idArray[i] = id.intValue();
			i++;
		}
		return idArray;
	}

	/**
	 * Retrieve the id of the object to be edited.
	 * @param request
	 * @return
	 */
	public static int getInfoObjectID(HttpServletRequest request) throws ClientActionException
	{	
		String id = request.getParameter("objId");
		//Map id 0 to folder id 23
		if("0".equals(id))
		{
			id = String.valueOf(23);
		}
		if (id != null && id.length() > 0)
		{
			try
			{	
				return Integer.parseInt(id);
			}
			catch (NumberFormatException e)
			{
			}
		}
		throw ClientUtils.createExceptionWithResourceString(
			RESOURCE_BUNDLE, 
			ClientUtils.getLocale(request), 
			"ErrorMissingInfoObjectIDParam", 
			null);
	}
	/*
	 *	Invoke has right with both acquire right and owner's right.
	 */
	protected static boolean objectHasRight(IInfoObject obj, int rightID, int ownerRightID)
	{
		HttpServletRequest request = (HttpServletRequest)FacesContext.getCurrentInstance().getExternalContext().getRequest();
		// Find the access level of the infoobject
		IEnterpriseSession enterpriseSession = null;
		try
		{
			enterpriseSession = ActionHelper.getEnterpriseSession(request);
		}
		catch (SDKException e)
		{
			//If there is no session then we cannot determine rights, therefore return false
			return false;
		}

		try
		{
			return (ClientUtils.ObjectHasRight(obj, enterpriseSession, rightID, false) ||
				    ClientUtils.ObjectHasRight(obj, enterpriseSession, ownerRightID, true));
		}
		catch (Exception e)
		{
			return false;
		}		
	}	
	/**
	 * @return true if the current info object cannot be edited
	 */
	protected boolean getDisableEdit()
	{
		return !canEditObject(infoObject);
	}		
	/**
	 * Find the canEdit access level for the current user on the current info object.
	 * @return
	 */
	protected boolean canEditObject(IInfoObject infoObj)
	{
		if (isNewInfoObject())
		{
			return true;
		}
		else
		{
			return objectHasRight(infoObj, 6, 536870918);
		}
	}
	/**
	 * Return whether the current infoobjects can be edited. Since actions could be applied to a 
	 * heterogeneous set of objects, the edit right is tested on each object.
	 * That is, an action that applies to 10 objects can only be edited if all objects
	 * can be editted.
	 * @return
	 */
	protected boolean canEditObjects()
	{	
		Iterator iter = infoObjects.iterator();
		while (iter.hasNext())
		{
			IInfoObject infoObj = (IInfoObject) iter.next();
			if (!canEditObject(infoObj))
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns whether this object represents an administrator-defined
	 * application object.
	 * @return true if is an application object.
	 */
	protected boolean isApplicationObject()
	{
		if (infoObject == null)
		{
			return false;
		}
		IProperties objProps = infoObject.properties();
		IProperty objProp =  objProps.getProperty(CePropertyID.SI_APPLICATION_OBJECT);
		return (objProp != null && ((Boolean) objProp.getValue()).booleanValue());
	}

	/**
	 * Returns whether this object represents a system object.
	 * @return true if system object.
	 */
	protected boolean isSystemObject()
	{
		if (infoObject == null)
		{
			return false;
		}
		IProperties objProps = infoObject.properties();
		IProperty objProp =  objProps.getProperty(CePropertyID.SI_SYSTEM_OBJECT);
		return (objProp != null && ((Boolean) objProp.getValue()).booleanValue());
	}
	
	/**
	 * @return the context parameter
	 */
	public final String getActionContext()
	{
		String context = ActionHelper.CONTEXT_TYPES.standalone.toString();
		ValidParameter ctxParam = (ValidParameter) validatedRequestData.get("ctx");
		if (ctxParam != null)
		{
			context = ctxParam.toString();
		}
		return context;
	}
	/**
	 * Query for the delta store if its id was specified as a parameter.
	 * @param request
	 * @return null if no delta store id was specified
	 */		
	private IDeltaStore queryDeltaStore(HttpServletRequest request) throws SDKException, ClientActionException
	{		
		IDeltaStore delta = null;
		if (validatedRequestData.get("deltaId") != null)
		{
			int deltaID = ((Integer) ((ValidParameter) validatedRequestData.get("deltaId")).castValue(Integer.class)).intValue();						
			//query the temp delta storage object by its ID
			if (deltaID > 0)
			{				
				delta = (IDeltaStore) queryInfoObject(getInfoStore(request),deltaID," SI_NAME, " +
									"SI_CUID, SI_ID, SI_ACTION_SEQUENCE_PARAMETERS, " +
									"SI_CUID2DELTA_MAP, SI_MODELCUID_SET, SI_WEB_REQUEST_PARAMETERS ");
				if (delta == null)
				{	
					throw new SDKException.InvalidObjectID(deltaID);
				}
			}
		}
		return delta;
	}
	/**
	 * Create the deltastore which will contains one delta per k-v pair
	 * @param request
	 * @param actSeq
	 * @return the created IDeltaStore
	 * @throws SDKException
	 */
	private IDeltaStore createDeltaStore(HttpServletRequest request, ActionSequence actSeq) throws SDKException
	{						
		IInfoStore infoStore = getInfoStore(request);
		// create a delta store 
		IPluginInfo deltaStorePlugin = infoStore.getPluginMgr().getPluginInfo("CrystalEnterprise.DeltaStore");						
		IInfoObject deltaObject = infoStore.newInfoObjectCollection().add(deltaStorePlugin);
		IDeltaStore delta = (IDeltaStore) deltaObject;
		delta.setParentID(infoStore.getSessionFolderID());
		int deltaObjID = delta.getID();
		delta.setTitle("temp"+deltaObjID);// needed for delete now
		// store the serialized actionsequence in the delta store
		actSeq.store(delta,infoStore);
		// save the delta store
		delta.save();	
		return delta;
	}	
	/**
	 * Apply the stored deltas to the info objects
	 * @throws SDKException
	 */
	private void applyDelta() throws SDKException
	{	
		if (deltaStore == null)
		{
			return;
		}
		Iterator iter = infoObjects.iterator();
		while (iter.hasNext())
		{
			IInfoObject infoObj = (IInfoObject) iter.next();
			String delta = deltaStore.getStoredDelta(infoObj.getCUID());
			if (delta != null)
			{
				infoObj.applyDelta(delta);
			}
		}
	}
	/**
	 * Store the deltas of the info objects in the delta store
	 * @throws SDKException
	 */
	private void setDelta() throws SDKException
	{	
		if (isNewInfoObject())
		{
			deltaStore.setDelta("newObjDelta", getInfoObject().getDelta());
		}
		else
		{
			Iterator iter = infoObjects.iterator();
			while (iter.hasNext())
			{
				IInfoObject infoObj = (IInfoObject) iter.next();
				String delta = infoObj.getDelta();						
				deltaStore.setDelta(infoObj.getCUID(), delta);
			}
		}
	}	
	/**
	 * Set the time stamps of the object being edited for comparison during a save.
	 * If there is a delta store, no time stamp is kept.
	 * @throws SDKException
	 */
	private void setUpdateTimeStamps() throws SDKException
	{	
		// Don't set the last update time stamps if there is a delta store, or no object
		if (deltaStore != null || infoObjects == null)
		{
			lastUpdateTS = null;
			return;
		}
		StringBuffer tsStr = new StringBuffer();
		Iterator iter = infoObjects.iterator();
		while (iter.hasNext())
		{
			IInfoObject infoObj = (IInfoObject) iter.next();
			long updateTS = infoObj.getUpdateTimeStamp().getTime();
			if (tsStr.length() > 0)
			{	
				tsStr.append(',');
			}
			tsStr.append(updateTS);
		}
		lastUpdateTS = tsStr.toString();
	}	
	/**
	 * Compare the info object's update time stamp to the one provide to avoid editor conflicts.
	 * Throw exception if time stamp does not match or it is missing from the
	 * request.
	 * @throws SDKException
	 * @throws ClientActionException
	 */
	private void checkUpdateTimeStamps() throws SDKException, ClientActionException
	{	
		ValidParameter oldTSParam = (ValidParameter) validatedRequestData.get("ts");
		if (oldTSParam == null)
		{
			throw ClientUtils.createExceptionWithResourceString(
				getWebUtilBundle(), "ErrorMissingOriginalUpdateTimeStampParam", null);
		}
		List oldTS = (List) oldTSParam.castValue(List.class);
		Iterator oldTSItor = oldTS.iterator();
		Iterator iter = infoObjects.iterator();
		while (iter.hasNext())
		{
			IInfoObject infoObj = (IInfoObject) iter.next();
			long updateTS = infoObj.getUpdateTimeStamp().getTime();
			if (!oldTSItor.hasNext() || updateTS != ((Long) oldTSItor.next()).longValue())
			{
				throw new SDKException.OriginalObjectHasChanged(new Integer(infoObj.getID()), infoObj.getTitle(), infoObj.getKind());
			}		
		}
	}
	/**
	 * Obtain an InfoStore for the user.  This requires we get an IEnterpriseSession
	 * first, which itself requires the current user's credentials.
	 * @param request
	 * @return
	 * @throws SDKException
	 */
	protected static IInfoStore getInfoStore(HttpServletRequest request) throws SDKException
	{
		return (IInfoStore) ActionHelper.getEnterpriseSession(request).getService("", "InfoStore");
	}
	/*
	 * Return the query string of the valid action parameters
	 */	
	public String getActionQueryParameters()
	{	
		return validatedRequestData.getValidQueryString(ActionHelper.ACTION_PARAMETERS);
	}
	/**
	 * Return the application service url 
	 * @return the server app/service url parameter or null if not available
	 */
	public final String getApplicationService()
	{
		if (validatedRequestData != null && validatedRequestData.containsKey("service"))
		{
			ValidParameter appUrlParam = (ValidParameter) validatedRequestData.get("service");
			if (appUrlParam != null)
			{
				return appUrlParam.getStringValue();
			}
		}
		return null;
	}	
	/**
	 * Helper to fill the map of err message parameters from this class and sub classes validated
	 * request params.
	 * @param parameterMap
	 */
	protected void addParametersForErrorRedirect(Map parameterMap)
	{
		putValidatedParam(parameterMap, "objIds");
		putValidatedParam(parameterMap, "actId");
		putValidatedParam(parameterMap, "loc");
		putValidatedParam(parameterMap, "pvl");
		putValidatedParam(parameterMap, "ctx");
		putValidatedParam(parameterMap, "appCtxData");
		putValidatedParam(parameterMap, "containerId");
	}		
	/**
	 * Helper to extract a parameter and put into a map, if it exists
	 * in the validatedRequestData
	 * @param parameterMap
	 * @param key
	 */
	protected void putValidatedParam(Map parameterMap, String key)
	{
		if (validatedRequestData != null)
		{
			ValidParameter validParam = (ValidParameter) validatedRequestData.get(key);
			if (validParam != null)
			{
				parameterMap.put(key, validParam.toString());
			}
		}
	}			
	/**
	 * Handle init exceptions by redirecting to the application's error service, or by
	 * creating a FatalMessage if no application service url is available.
	 * @see com.torvevia.webutil.jsf.model.BasicPageBean
	 */
	protected void handleInitException(Exception e)
	{
		Locale locale = getLocale();
		String appServicesUrl = getApplicationService();
		if (appServicesUrl == null)
		{
			createFatalMessage(ClientUtils.getLocalizedMessage(e, locale));
			return;
		}
		// Add existing url parameters
		Map parameterMap = new HashMap();
		addParametersForErrorRedirect(parameterMap);					
		
		appServicesUrl += "?service=error";
		
		try
		{
			redirectToErrorPage(e, locale, appServicesUrl, parameterMap);
		}
		catch (IOException ioex)
		{
			createFatalMessage(e.getLocalizedMessage());						
		}
	}	
	public static void redirectToErrorPage (Exception e, Locale locale, String appServicesUrl, Map parameterMap) throws IOException
	{
		String errMsg = ClientUtils.getLocalizedMessage(e, locale);
		StringBuffer stackTrace = new StringBuffer();
		StackTraceElement stacks[] = e.getStackTrace();
		for (int i = 0; i < stacks.length; i++)
		{
			StackTraceElement strElm = stacks[i];
			stackTrace.append(strElm.toString());
			stackTrace.append("\n");
		}
		// Add error parameters	
		parameterMap.put("errMsg", errMsg);
		parameterMap.put("errStack", stackTrace.toString());			
		
		FacesContext context = FacesContext.getCurrentInstance();
		JSFUtils.postToUrl(context, appServicesUrl, 0, parameterMap);
	}
	/**
	 * Action for the 'update' button on the property page
	 * @return a blank string to indicate that the page should not be changed
	 */
	public String update()
	{	
		try
		{
			HttpServletRequest request = getRequest();
			super.initBean(request);
			requeryInfoObjects(request);
			if (deltaStore == null)
			{
				checkUpdateTimeStamps();
			}
			if (!getCanEdit())
			{
				createErrorMessage(getResourceString("general.error.noPermission"));					
				return "";	
			}	
			setObjectProperties();
			commitChanges();
			postUpdate();
		}
		catch (Exception e)
		{
			if (e.getMessage() == null)
			{
				createErrorMessage(getResourceString("general.error.update") + e.toString());
			}
			else
			{
				createErrorMessage(e.getMessage());
			}				
		}
		return "";
	}
	/**
	 * Subclasses must override to set object properties prior to update
	 * @throws SDKException
	 * @throws ClientActionException
	 */
	protected void setObjectProperties() throws SDKException, ClientActionException
	{	
	}	
	//Commit delta changes to infoObject
	protected void commitChanges() throws SDKException, ClientActionException
	{
		HttpServletRequest request = getRequest();
		IInfoStore infoStore = getInfoStore(request);
		if (deltaStore == null)
		{
			infoStore.commit(infoObjects);
			initInfoObjects(request);
			setUpdateTimeStamps();
		}	
		else if (null == actionSequence.nextAction() && !ActionHelper.CONTEXT_TYPES.singlepage.toString().equals(actionSequence.getContext()))
		{
			infoStore.commit(infoObjects);
			deltaStore.deleteNow();// we are finished and want to commit the info object only
			deltaStore = null;
		}
		else
		{
			setDelta();
			deltaStore.save();
		}
	}
	//Forward to next action with current state. 
	// May do nothing and thus assume the page itself will handle redirection
	protected void postUpdate() throws IOException, ServletException, ClientActionException
	{
		HttpServletRequest request = getRequest();		
		FacesContext context = FacesContext.getCurrentInstance();
		HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();
		if (null != actionSequence.nextAction())
		{
			String nextActionUrl = ActionHelper.getContextPath(request, actionSequence.nextAction().getContextPath())
				+ actionSequence.nextAction().getUrl();
			// redirected to, as the next action of the sequence
			ClientUtils.redirectToUrl(response, ActionHelper.createActionUrl(request, nextActionUrl,
				String.valueOf(actionSequence.nextAction().getId()), null), 0);
		}
		else if (ActionHelper.CONTEXT_TYPES.singlepage.toString().equals(actionSequence.getContext()))
		{
			ClientUtils.callParentJSFunction(response, "submitNext", 0);						
		}
		else// different context than single page
		{				
			ActionHelper.onDoneOrCancelCallback(response,this.actionSequence.currentAction().getContextPath(),"done",String.valueOf(getActionID()));					
		}
		context.responseComplete();	
	}
	/**
	 * Action for the 'back' button on the property page, which will forward to a previous panel 
	 * of client actions.
	 * @return a blank string to indicate that the page should not be changed
	 */
	public String previousAction()
	{	
		try
		{		
			deltaStore = null;//re-read from the request
			HttpServletRequest request = getRequest();
			if (validatedRequestData == null)
			{	
				super.initBean(request);				
				/**
				 * Re-create the actionsequnce since form-mode bean is instantiated anew
				 * each time.
				 */
				actionSequence = new ActionSequence(getActionID(),getActionContext(),getInfoStore(request),getInfoObjectIDsArray(),getLocale());
			}
			FacesContext context = FacesContext.getCurrentInstance();
			HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();
			IActionSequenceElement prevAction = actionSequence.previousActionInSet();
			if (null == prevAction)
			{
				throw ClientUtils.createExceptionWithResourceString(
					getWebUtilBundle(), "ErrorCannotFindPreviousAction", null);
			}
			// redirected to, as the previous action of the sequence
			String prevUrl = ActionHelper.getContextPath(request, prevAction.getContextPath()) + prevAction.getUrl();
			ClientUtils.redirectToUrl(response, ActionHelper.createActionUrl(request, prevUrl,
				String.valueOf(prevAction.getId()), null), 0);
			context.responseComplete();							
		}
		catch (Exception e)
		{
			if (e.getMessage() == null)
			{
				createErrorMessage(getResourceString("general.error.update") + e.toString());
			}
			else
			{
				createErrorMessage(e.getMessage());
			}			
		}
		return "";
	}		
	/**
	 * Action for the 'cancel' button on the property page, which will delete temporary info objects depending on the context.
	 * @return a blank string to indicate that the page should not be changed
	 */
	public String cancel()
	{	
		try
		{
			// If this is a creation, delete the new object
			if (deltaStore != null)
			{
				// Don't create or initialize the info object as the user has clicked on "cancel".
				// Therefore, the user never needs to view object's properties.
				// Delete it and set the deltastore to null to respect the bean's invariant					
				deltaStore.deleteNow();
				deltaStore = null;
			}
			HttpServletRequest request = getRequest();
			if (validatedRequestData == null)
			{			
				super.initBean(request);
				/**
				 * Re-create the actionsequnce since form-mode bean is instantiated anew
				 * each time.
				 */
				actionSequence = new ActionSequence(getActionID(),getActionContext(),getInfoStore(request),getInfoObjectIDsArray(),getLocale());
			}
			FacesContext context = FacesContext.getCurrentInstance();
			HttpServletResponse response = (HttpServletResponse) context.getExternalContext().getResponse();
			/**
			 * Cancel does the method performed after the last action of a set. Therefore we
			 * use the context path of the current action i.e. the last action of the set.
			 */
			ActionHelper.onDoneOrCancelCallback(response,this.actionSequence.currentAction().getContextPath(),"cancel",String.valueOf(getActionID()));					
			context.responseComplete();							
		}
		catch (Exception e)
		{
			if (e.getMessage() == null)
			{
				createErrorMessage(getResourceString("general.error.update") + e.toString());
			}
			else
			{
				createErrorMessage(e.getMessage());
			}			
		}
		return "";
	}		
	/**
	 * @return help url
	 */
	public String getHelpURL()
	{
		return actionSequence.currentAction().getHelpUrl();
	}
	/**
	 * @return the access permission to the property page(s)
	 */
	public boolean getCanEdit()
	{
		return canEdit;
	}
	/**
	 * @return true if the is a not saved and stored infoobject, i.e. creation
	 * case
	 */
	public boolean isNewInfoObject()
	{
		Collection objectIds = getInfoObjectIDs();
		if( objectIds == null || objectIds.size() < 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * @return the temporary object's id 
	 */
	public String getTempObjectID()
	{
		if (deltaStore != null)
		{
			return String.valueOf(deltaStore.getID());
		}
		else
		{	
			return null;
		}
	}
	/**
	 * @return update timestampes of object being edited as a comma separated list of long,
	 * or null if there is a delta store
	 */
	public String getLastUpdateTS()
	{
		return lastUpdateTS;
	}	
	/**
	 * @return the context path of the current action
	 */
	public String getContextPath()
	{
		return ActionHelper.getContextPath(getRequest(),this.actionSequence.currentAction().getContextPath());
	}
	/*
	 * 	@return action sequence of client action.  The info object definition and edit state are
	 *	kept in that object
	 */
	protected ActionSequence getActionSequence()
	{
		return actionSequence;
	}
	/**
	 * Boolean used for back button enabling
	 */
	public boolean getHasPreviousActionInSet()
	{	
		return (this.actionSequence.previousActionInSet() != null);
	}
	/**
	 * Boolean used for next button enabling
	 */
	public boolean getHasNextActionInSet()
	{	
		return (this.actionSequence.nextActionInSet() != null);
	}															
}
