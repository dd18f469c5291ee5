package com.torvevia.webutil.jsf.clientaction;

import com.torvevia.webutil.ClientUtils;
import com.torvevia.webutil.ValidParameter;
import com.torvevia.webutil.ValidatedRequestData;
import com.torvevia.webutil.clientaction.ActionContext;
import com.torvevia.webutil.clientaction.ClientActionException;
import com.torvevia.webutil.clientaction.IActionSequenceElement;
import com.torvevia.webutil.clientaction.MissingParameterException;
import com.torvevia.webutil.clientaction.OriginalObjectChangedException;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * <p>
 * An action model that holds an existing IInfoObjects object that can be read, edited and/or scheduled.
 * <p>
 */
class ExistingObjectActionModel extends ActionModelBase implements Serializable {

  /** Serialization UID */
  private static final long serialVersionUID = 3998926976739488101L;

  /** The IInfoObjects in this model. */
  private IInfoObjects  infoObjects;

  /** The IInfoObject properties to be loaded by the action models. */
  private String        infoObjectProperties;
  
  /** A map of all loaded object timestamps on initialization. */
  private Map           objTimestamps    = new HashMap();
  
  /** A collection of object ids. */
  private Collection    infoObjectIds;

  /** Whether or not the IInfoObjects can be edited. */
  private boolean       canEdit;
  
  /** Rights to be checked. */
  private int           rightsToCheck;
  
  /** Whether we are using cached timestamps */
  private boolean       usingCachedTimestamps = false;
  
  /** Are we dealing with multiple objects */
  private boolean       isBulk;
  
  /** The bundle. */
  private transient ResourceBundle bundle;
  
  /**
   * Creates an action model with the given properties.
   * @param requestData The HTTP request data.
   * @param locale The requested locale for the objects.
   * @param properties The IInfoObject properties to be loaded for any InfoObjects.
   * @param neverUseCachedTimestamps true to ignore timestamps passed in the request.
   * @throws SDKException if the model fails to load the IInfoObjects in the request.
   * @throws ClientActionException if the model encounters any Client Action-related errors.
   */
  ExistingObjectActionModel(final ValidatedRequestData requestData,
                            final Locale locale,
                            final String properties,
                            final boolean neverUseCachedTimestamps
                           )
  throws SDKException, ClientActionException {
    super(requestData, locale);
    init(requestData, locale, properties, neverUseCachedTimestamps, RightsToCheck.EDIT);
  }

  /**
   * Creates an action model with the given properties and rights.
   * @param requestData The HTTP request data.
   * @param locale The requested locale for the objects.
   * @param properties The IInfoObject properties to be loaded for any IInfoObjects.
   * @param neverUseCachedTimestamps true to ignore timestamps passed in the request.
   * @param theRightsToCheck The rights to be checked when validating this model.
   * @throws SDKException if the model fails to load the IInfoObjects in the request.
   * @throws ClientActionException if the model encounters any Client Action-related errors.
   */
  ExistingObjectActionModel(final ValidatedRequestData requestData,
                            final Locale locale,
                            final String properties,
                            final boolean neverUseCachedTimestamps,
                            final int theRightsToCheck)
  throws SDKException, ClientActionException {
    super(requestData, locale);
    init(requestData, locale, properties, neverUseCachedTimestamps, theRightsToCheck);
  }

  /**
   * Common initialization logic for the two action model constructors.
   * @param vrd
   * @param loc
   * @param properties
   * @param theRightsToCheck
   * @throws SDKException
   * @throws ClientActionException
   */
  private void init(final ValidatedRequestData vrd, 
                    final Locale loc, 
                    final String properties,
                    final boolean neverUseCachedTimestamps,
                    final int theRightsToCheck)
  throws SDKException, ClientActionException {
    infoObjectProperties = properties;
    bundle = ResourceBundle.getBundle("com.torvevia.webutil.jsf.Strings",
                                      loc);
    usingCachedTimestamps = !neverUseCachedTimestamps;
    rightsToCheck = theRightsToCheck;
    initInfoObjects(); 
    canEdit = canEditObjects(infoObjects);
  }
  
  /**
   * Loads the IInfoObjects from the web request.
   * @throws SDKException If any errors occur when contacting the Info Store.
   * @throws ClientActionException If any errors occur with the client action.
   */
  private void initInfoObjects() 
    throws SDKException, ClientActionException {
    infoObjectIds = getInfoObjectIds(requestData);
    if (infoObjectIds != null && !infoObjectIds.isEmpty()) {
      initDeltaStore(toIntArray(infoObjectIds));
      
      boolean bulkSupported = isBulkSupported(actionSequence.currentAction());
      if (infoObjectIds.size() > 1 && !bulkSupported) {
        throw new ClientActionException(getBundle().getString("error.clientaction.bulkunsupported"));
      }
      
      infoObjects = ClientUtils.queryInfoObjects(ClientUtils.getInfoStore(getEnterpriseSession()),
                                             infoObjectIds, 
                                             infoObjectProperties,
                                             "ORDER BY SI_ID");
      
      
      if (deltaStore != null) {
        applyDelta(infoObjects);
      } else {
        initTimestamps(infoObjects);
      }
    } else {
     throw new MissingParameterException("objIds", locale); 
    }
    
  }
  
  /**
   * Returns an int[] containing the contents of Collection coll,
   * which is assumed to contain objects of type Integer.
   * 
   * @param coll a Collection of Integers
   * @return int[] containing the contents of coll
   */ 
  private static int[] toIntArray(Collection coll) {
    if (coll == null) {
      return null;
    }
    int idArray[] = new int[coll.size()];
    int i = 0;
    Iterator iter = coll.iterator();
    while (iter.hasNext()) {
      idArray[i] = ((Integer) iter.next()).intValue();
      i++;
    }
    return idArray;
  }
  
  /**
   * <p>
   *      Will return true if the current descriptor has allowed bulk actions...
   * </p>
   * 
   * @param action the current action sequence element
   * @return true if bulk actions are allowed
   */
  private boolean isBulkSupported(final IActionSequenceElement action) {
    return action.getProperties().getBoolean(PropertyIDs.SI_BULK_ACTION_ALLOWED);
    
  }
  
  /**
   * If there is a stored delta associated with this model, applies it to the
   * given objects.
   * 
   * @param infoObjectColl the IInfoObjects objects to apply the deltas to
   */
  private void applyDelta(IInfoObjects infoObjectColl) throws SDKException {
    if (deltaStore == null) {
      return;
    }
    for (Iterator iter = infoObjectColl.iterator();iter.hasNext();) {
      IInfoObject infoObj = ((IInfoObject) iter.next());
      String delta = deltaStore.getStoredDelta(infoObj.getCUID());
      if (delta != null) {
        infoObj.applyDelta(delta);
      }
    }
  }
  
  /**
   * Initializes the structure to hold timestamps of Info Objects:
   * Check if there was a request parameter where the timestamps were transmitted.
   * If we are using cached timestamps, and those timestamps are specified in the request parameters,
   * then we load the timestamps from the parameter.  Otherwise, we store all the current timestamps
   * from the object itself.
   * @param infoObjectColl The InfoObjects whose timestamps are stored.
   * @throws ClientActionException
   */
  private void initTimestamps(IInfoObjects infoObjectColl)
    throws ClientActionException, SDKException {
    objTimestamps.clear();
    if (usingCachedTimestamps && requestData.containsKey("ts")) {
      List timestamps = (List) ((ValidParameter) requestData.get("ts")).castValue(List.class);
      if (infoObjects.size() != timestamps.size()) {
        throw new ClientActionException(getBundle().getString("error.clientaction.parameters")); 
      }
      Iterator objIter = infoObjects.iterator();
      Iterator tsIter = timestamps.iterator();
      while (objIter.hasNext()) {
        IInfoObject nextObject = (IInfoObject) objIter.next();
        Long nextTS = (Long) tsIter.next();
        objTimestamps.put(new Integer(nextObject.getID()), new Date(nextTS.longValue()));
      }
    } else {
      // Using the IInfoObject collection's timestamps, since 
      // we are not using cached timestamps.
      for (Iterator iter = infoObjectColl.iterator(); iter.hasNext();) {
        IInfoObject infoObject = (IInfoObject) iter.next();
        objTimestamps.put(new Integer(infoObject.getID()),
                          infoObject.getUpdateTimeStamp());
      }
      usingCachedTimestamps = false;
    } 
  }

  
  /**
   * Get an collection of objIDs from the request data
   * @param vrd The servlet request data
   * @return The infoObjectIds
   */
  private Collection getInfoObjectIds(ValidatedRequestData vrd) {
    if (requestData.containsKey("objIds")) {
      return (Collection) ((ValidParameter) requestData.get("objIds")).castValue(List.class);
    } else {
      return null;
    }
  }

  
  /** {@inheritDoc} */
  public void saveChanges() throws ClientActionException, SDKException{
    saveChanges(!isBulk);
  }

  /** {@inheritDoc} */
  public void saveChanges(boolean batch) 
    throws ClientActionException, SDKException{
    if (completed) {
      throw new IllegalStateException();
    }
    IInfoStore infoStore = ClientUtils.getInfoStore(getEnterpriseSession());
    
    if (actionSequence.isASingleAction()) {
      checkTimestamps();
      infoStore.commit(infoObjects, batch);
    } else if (null == actionSequence.nextAction() && ActionContext.parseContext(actionSequence.getContext()) != ActionContext.SINGLEPAGE) {
      infoStore.commit(infoObjects, batch);
      deltaStore.deleteNow();
      deltaStore = null;
    } else {
      try {
        setDelta();
        deltaStore.save();
      } catch (SDKException.OriginalObjectHasChanged e) {
        throw new OriginalObjectChangedException(e);
      } catch (SDKException.ObjectNotFound e) {
        // the original object is no longer available, as it's been deleted.
        throw new OriginalObjectChangedException(e);
      }
    }

    completed = true;
  }

  /**
   * Iterates over the objects within the infoObjects collection and
   * sets the deltas. Each delta is identified by the object CUID.
   * 
   * @throws SDKException
   */
  private void setDelta() throws SDKException {
    for (Iterator iter = infoObjects.iterator(); iter.hasNext();) {
      IInfoObject infoObj = ((IInfoObject) iter.next());
      String delta = infoObj.getDelta();
      deltaStore.setDelta(infoObj.getCUID(), delta);
    }
  
  }

  /**
   * Checks the saved timestamps against the ones from the info store.
   * 
   * @throws SDKException
   * @throws ClientActionException if the object has changed.
   */
  private void checkTimestamps() throws SDKException, ClientActionException {
    if (infoObjectIds != null) {
      IInfoObjects newObjects = infoObjects;
      if (!usingCachedTimestamps) {
        String props = "SI_ID, SI_CUID, SI_UPDATE_TS";
        newObjects = ClientUtils.queryInfoObjects(ClientUtils.getInfoStore(getEnterpriseSession()), 
            infoObjectIds, props);
        if (newObjects == null || newObjects.size() < infoObjects.size()) {
          // determine which object has been removed and pass its id in
          // the exception
          
          List removedObjects = new ArrayList(infoObjects);
          if (newObjects != null) {
            removedObjects.removeAll(newObjects);
          }
          
          int objectId = -1;
          if (!removedObjects.isEmpty()) {
            objectId = ((IInfoObject) removedObjects.get(0)).getID();
          }
          throw new OriginalObjectChangedException(objectId, locale);
        }
      }
      Iterator iter = newObjects.iterator();
      while (iter.hasNext()) {
        final IInfoObject newObj = (IInfoObject) iter.next();
        Date origTS = (Date) objTimestamps.get(new Integer(newObj.getID()));
        if (origTS == null || !origTS.equals(newObj.getUpdateTimeStamp())) {
          throw new OriginalObjectChangedException(newObj.getID(), locale);
        }        
      }
    }
  }
  
  /** {@inheritDoc} */
  public boolean getCanEdit() {
    return canEdit;
  }
  
  /**
   * Check if the specified object can be edited or scheduled.
   * @param infoObj The object to check.
   * @return true if this object can be edited or scheduled, false otherwise.
   */
  protected boolean canEditObject(final IInfoObject infoObj) {
    boolean ok = true;
    switch (rightsToCheck) {
      case RightsToCheck.EDIT:
        ok = ClientUtils.objectHasRight(infoObj, 6, 536870918);
        break;
      case RightsToCheck.SCHEDULE:
        ok = ClientUtils.objectHasRight(infoObj, 21, 536870933);
        break;
      case RightsToCheck.SCHEDULE_OR_EDIT:
        ok = ClientUtils.objectHasRight(infoObj, 6, 536870918) 
           || ClientUtils.objectHasRight(infoObj, 21, 536870933);
        break;
      default:
    }
    return ok;
  }

  /**
   * Check whether the InfoObjects can be edited or scheduled. Every object,
   * whether single or one of multiple objects, must pass the check.
   * @param objects The objects to check.
   * @return true if the objects can be edited or scheduled, false otherwise.
   */  
  protected boolean canEditObjects(final IInfoObjects objects) {
    isBulk = infoObjects.size() > 1;
    for (Iterator iter = objects.iterator(); iter.hasNext();) {
      if (!canEditObject((IInfoObject) iter.next())) {
        return false;
      }
    }
    return true;
  }

  
  /** {@inheritDoc} */
  public int getDeltaID() {
    if (deltaStore != null) {
      return deltaStore.getID();
    } else {
      return -1;
    }
  }
  
  /** {@inheritDoc} */
  public IInfoObject getInfoObject() {
    final IInfoObjects objectColl = getInfoObjects();
    if (objectColl != null && !objectColl.isEmpty()) {
      return (IInfoObject) objectColl.get(0);
    }    
    return null;
  } 
	
	/** {@inheritDoc} */
	public IInfoObjects getInfoObjects() {
	  return infoObjects;
	}

  /** {@inheritDoc} */
  public boolean usingExistingInfoObjects() {
    return true;
  }
	
  /**
   * Returns the bundle for this model.
   * @return the bundle
   */
  public ResourceBundle getBundle() {
    if (bundle == null) {
      bundle = ResourceBundle.getBundle("com.torvevia.webutil.jsf.Strings",
                                        locale);
    }
    return bundle;
  }
  
  /**
   * Returns whether we are dealing with mulitple objects
   * @return true if there is more than one infoObject
   */
  public boolean getIsBulk() {
    return isBulk;
  }
  
  /**
   * Class defining the rights to check.
   */
  protected class RightsToCheck {
    protected static final int EDIT = 0;
    protected static final int SCHEDULE = 1;
    protected static final int SCHEDULE_OR_EDIT = 2;
  }
}
