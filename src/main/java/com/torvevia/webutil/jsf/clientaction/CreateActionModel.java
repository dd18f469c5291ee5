package com.torvevia.webutil.jsf.clientaction;

import com.torvevia.webutil.ClientUtils;
import com.torvevia.webutil.ValidatedRequestData;
import com.torvevia.webutil.clientaction.ActionContext;
import com.torvevia.webutil.clientaction.ClientActionException;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * An action model to hold an InfoObjects object which has not yet been created
 * and saved.
 */
class CreateActionModel extends ActionModelBase implements Serializable {

  /** The InfoObjects for this model. */
  private IInfoObject newObject;

  /**
   * The IInfoObjects objects in this model. This field is only used to represent single
   * objects (as the name of the class suggests).
   */
  private IInfoObjects infoObjectsCollection;
  
  /** Whether or not the objects can be edited. */
  private boolean canCreate;

  /**
   * Creates the IInfoObjects object.
   */
  public CreateActionModel(final ValidatedRequestData requestData,
                           final Locale locale,
                           final String objectKind)
    throws SDKException, ClientActionException {
    super(requestData, locale);
    initDeltaStore(null);
    infoObjectsCollection = ClientUtils.getInfoStore(getEnterpriseSession())
                            .newInfoObjectCollection();
    newObject = infoObjectsCollection.add(objectKind);
    newObject.setParentID(((Integer) getCheckedParameter("containerId").castValue(Integer.class)).intValue());
    newObject.properties().setProperty(
      CePropertyID.SI_UPDATE_TS, new Date());

    if (deltaStore != null) {
      String deltaString = deltaStore.getStoredDelta("newObjDelta");
      if (null != deltaString && !"".equals(deltaString)) {
        newObject.applyDelta(deltaString);
      }
    }
    canCreate = isCreateAllowed(objectKind);
  }
  
  /** {@inheritDoc} */
  public boolean getCanEdit() {
    return canCreate;
  }
  
  /**
   * Private implementation to determine whether the current objects can be created.
   * Creation is allowed when the container id is positive.
   *
   * @param objectKind The kind of object being created.
   * @return true if the objects can be created.
   * @throws SDKException If the check throws an SDK exception.
   * @throws ClientActionException If the container id is not positive.
   */
  private boolean isCreateAllowed(final String objectKind)
    throws SDKException, ClientActionException {
    int id = ((Integer) getCheckedParameter("containerId").castValue(Integer.class)).intValue();
    if (id > 0) {
      return true;
    } else {
      throw new ClientActionException(
        ClientUtils.formatResourceString(
            ResourceBundle.getBundle(
              "com.torvevia.webutil.jsf.Strings", locale), 
          "ErrorFailToRetrieveObjectsFromInfoStore", (Object[]) null));
    }
  }

  /**
   * Returns an InfoObject.
   * @return The InfoObject.
   */
  public IInfoObject getInfoObject() {
    return newObject;
  } 


  /**
   * Returns an Infoobjects collection.
   * @return The InfoObjects collection.
   */
  public IInfoObjects getInfoObjects() {
    return infoObjectsCollection;
  } 
	
  /** {@inheritDoc} */
  public void saveChanges()
    throws ClientActionException, SDKException {
    if (completed) {
      throw new IllegalStateException();
    }
    if (null == actionSequence.nextAction() && ActionContext.parseContext(actionSequence.getContext()) != ActionContext.SINGLEPAGE) {
      newObject.save();

      // remove any state stored previously
      if (null != deltaStore) {
        deltaStore.deleteNow();
        deltaStore = null;
      }

    } else {
      // save the object as a delta
      deltaStore.setDelta("newObjDelta", getInfoObject().getDelta());
      deltaStore.save();
    }

    completed = true;
  }
  
	
  /** {@inheritDoc} */
  public boolean usingExistingInfoObjects() {
    return false;
  }
}
