package com.torvevia.webutil.jsf.clientaction;

import com.torvevia.webutil.clientaction.ActionSequence;
import com.torvevia.webutil.clientaction.ClientActionException;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

/**
 * <p>Represents a model to support client action workflows. This
 * model stores an editable InfoObject copy
 * on every screen until the user saves or cancels the process.
 * </p>
 * <p>Any data relevant to the client action work flow should be stored
 * in this model during the client action (or after any initialization
 * of the model using the IInfoObjects associated with this model, after which time
 * the InfoObjects can be customized using {@link #getInfoObject()},
 * {@link #getInfoObjects()}, and {@link #saveChanges()}.)
 * </p>
 *
 * <p>Implementers beware! Any implementing classes should be
 * both Serializable and thread-safe. Also note that any classes
 * implementing Serializable have an extra responsibility: to ensure
 * that any property marked as "transient" should be re-initialized on 
 * serialization. If this is not done, the model will produce NullPointerExceptions
 * on deserialization of the model the first time any of these fields are
 * accessed.
 * <p>
 */
public interface IActionModel {

  /**
   * Gets the IInfoObject corresponding to this action model. 
   * If the IActionModel contains a set of IInfoObjects rather than a single IInfoObject,
   * then this method returns the client action sequence preferred
   * object for this model.
   *
   * @return The client action sequence preferred IInfoObject for this model.
   */
  public IInfoObject getInfoObject();
  
  /**
   * Gets the IInfoObjects corresponding to this action model. 
   * @return The client action sequence preferred IInfoObjects for this model.
   */
  public IInfoObjects getInfoObjects();
  
  /**
   * Returns true if editing the object is allowed, and false if this object
   * is not editable.
   * @return true if the object is editable, false otherwise
   */
  public boolean getCanEdit();
  
  /**
   * Gets the sequence of action sequence elements describing
   * the current client action execution progess.
   * @return The current ActionSequence for this client action.
   */
  public ActionSequence getActionSequence();

  /**
   * Gets the delta id of this model.
   * @return the delta id, or -1 if no delta id exists for this model 
   */
  public int getDeltaID();

  /**
   * Save the objects contained within the model. If the model does not
   * have saved work, it immediately saves the current InfoObject to the 
   * Info Store. Otherwise, it saves the state of the InfoObject
   * in its delta object, and lets the subsequent pages (if any) help the 
   * user complete the operation.
   * @throws ClientActionException If any problems occur when validating this model,
   *              when moving through the action sequence, or when saving the objects.
   * @throws SDKException If problems occur with the Enterprise SDK.
   */
  public void saveChanges() throws ClientActionException, SDKException;

  /**
   * Cancel the action for this model by deleting any saved delta objects.
   * This method should be called in lieu of {@link #saveChanges()} if a user
   * wishes to cancel the current operation, because the saveChanges method may leave copies
   * of the delta in the delta store.
   */
  public void cancel() throws ClientActionException, SDKException;
  
  /**
   * True if the action model is wrapping existing InfoObjects, and false otherwise.
   * @return True if the action model is using existing InfoObjects.
   */
  public boolean usingExistingInfoObjects();
  
  /**
   * Returns whether this model is a bulk action
   * @return true if tis is a bulk action
   */
  public boolean getIsBulk();
}
