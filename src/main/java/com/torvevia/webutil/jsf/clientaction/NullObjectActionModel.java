package com.torvevia.webutil.jsf.clientaction;

import com.torvevia.webutil.ValidatedRequestData;
import com.torvevia.webutil.clientaction.ClientActionException;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

import java.io.Serializable;
import java.util.Locale;

/**
 * A "do-nothing" implementation to allow for COActions to begin but
 * not do anything.
 */
class NullObjectActionModel extends ActionModelBase implements Serializable {

  /**
   * Default Constructor.
   * @param requestData The HTTP request data.
   * @param locale The request locale.
   * @throws ClientActionException If any problems occur retrieving the objects for
   *                               the given action sequence context.
   * @throws SDKException If any problems occur retrieving the objects from the 
   *                      store.
   */
  public NullObjectActionModel(final ValidatedRequestData requestData,
                               final Locale locale)
    throws ClientActionException, SDKException {
    super(requestData, locale);
    initEmptyActionSequence();
  }
  
  
  /** {@inheritDoc} */
  public boolean getCanEdit() {
    return true;
  }

  /**
   * Always returns null.
   * @return Always returns null.
   */
  public IInfoObject getInfoObject() {
    return null;
  }

  /**
   * Always returns null.
   * @return Always returns null.
   */
  public IInfoObjects getInfoObjects() {
    return null;
  }
  
  /**
   * Not supported by this model.
   * @throws UnsupportedOperationException always.
   */
  public void saveChanges() throws ClientActionException, SDKException {
    throw new UnsupportedOperationException();
  }

  /**
   * Always returns false.
   * @return Always returns false.
   */
  public boolean usingExistingInfoObjects() {
    return false;
  }

}
