package com.torvevia.webutil.jsf.clientaction;

import com.torvevia.sdk.plugin.desktop.deltastore.IDeltaStore;
import com.torvevia.webutil.ClientUtils;
import com.torvevia.webutil.ValidParameter;
import com.torvevia.webutil.ValidatedRequestData;
import com.torvevia.webutil.clientaction.ActionContext;
import com.torvevia.webutil.clientaction.ActionHelper;
import com.torvevia.webutil.clientaction.ActionSequence;
import com.torvevia.webutil.clientaction.ClientActionException;
import com.torvevia.webutil.clientaction.MissingParameterException;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;

import java.io.Serializable;
import java.util.Locale;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

/**
 * This class provides abstract method signatures that must be implemented for an action
 * model type. Only implements what is common for all models.
 * 
 */
abstract class ActionModelBase implements IActionModel, Serializable {
  /**
   * The delta store object.
   */
  protected IDeltaStore deltaStore;
  /**
   * The parameters from the request.
   */
  protected ValidatedRequestData requestData;
  /**
   * The current locale.
   */
  protected Locale locale;
  /**
   * The action sequence.
   */
  protected ActionSequence actionSequence;
  /**
   * Whether this action has been completed or cancelled.
   */
  protected boolean completed;

  /**
   * Constructor.
   * 
   * @param requestData - The validated parameters from the request.
   * @param locale - Current locale.
   */
  ActionModelBase(final ValidatedRequestData requestData, final Locale locale) {
    // deltaStore and actionSequence stay null until initDeltaStore or initEmptyActionSequence is
    // called.
    this.requestData = requestData;
    this.locale = locale;
    this.completed = false;
  }

  /**
   * Returns the current enterprise session object.
   */
  protected IEnterpriseSession getEnterpriseSession() throws SDKException {
    // Reads the request from the current FacesContext, so it works only while a JSF request is
    // being handled.
    return ActionHelper.getEnterpriseSession((HttpServletRequest) FacesContext
        .getCurrentInstance().getExternalContext().getRequest());
  }

  /** {@inheritDoc} */
  public ActionSequence getActionSequence() {
    return actionSequence;
  }

  /** {@inheritDoc} */
  public abstract boolean getCanEdit();

  /** {@inheritDoc} */
  public int getDeltaID() {
    if (deltaStore != null) {
      return deltaStore.getID();
    } else {
      // -1 means there is no delta store: either it has not been initialised yet, or the action is
      // single and stores nothing.
      return -1;
    }
  }

  /** {@inheritDoc} */
  public abstract IInfoObject getInfoObject();

  /** {@inheritDoc} */
  public abstract IInfoObjects getInfoObjects();

  /** {@inheritDoc} */
  public abstract void saveChanges() throws ClientActionException, SDKException;

  /**
   * Throws if parameter not found.
   */
  protected ValidParameter getCheckedParameter(final String paramName)
      throws MissingParameterException {
    if (!requestData.containsKey(paramName)) {
      // Checked here so callers get a localized MissingParameterException instead of a null
      // parameter.
      throw new MissingParameterException(paramName, locale);
    }
    return (ValidParameter) requestData.get(paramName);
  }

  /**
   * Initializes deltaStore and actionSequence memebers. This function queries for an
   * existing delta object or creates a new one. If the deltaID is specified and exists in
   * the parameter list, will query for an existing delta object; otherwise, will create
   * the delta object according to the action sequence info. Based on the action sequence
   * and whether the action is a single action, a delta object will be created in the
   * session folder for persisting changes.
   * 
   * @throws MissingParameterException
   * @throws ClientActionException
   * @throws SDKException
   */
  protected void initDeltaStore(final int[] ids) throws SDKException,
      ClientActionException {
    // "actId" is required on every path; "ctx" is optional and defaults to the standalone context.
    int actionID = (Integer) getCheckedParameter("actId").castValue(Integer.class);
    String actionContext = ActionContext.STANDALONE.toString();
    if (requestData.containsKey("ctx")) {
      actionContext = requestData.get("ctx").toString();
    }
    // Cleared first so that if the query throws, no sequence from an earlier call is left behind.
    actionSequence = null;
    deltaStore = queryDeltaStore();
    if (deltaStore == null) {
      // "appKind" is only required when no existing delta store was found.
      String appKind = getCheckedParameter("appKind").getStringValue();
      actionSequence = new ActionSequence(actionID, actionContext, appKind, ClientUtils
          .getInfoStore(getEnterpriseSession()), ids, locale);
      // A single action persists nothing, so deltaStore stays null and getDeltaID returns -1.
      if (!actionSequence.isASingleAction()) {
        deltaStore = createDeltaStore(actionSequence);
      }
    } else {
      // With an existing delta, the sequence is rebuilt from what was stored in it.
      actionSequence = new ActionSequence(deltaStore, actionID, actionContext);
    }
  }

  /**
   * Queries for the delta object assuming it already has been created. Returns the delta
   * object.
   * 
   * @throws SDKException
   * @throws ClientActionException
   */
  protected IDeltaStore queryDeltaStore() throws SDKException, ClientActionException {
    IDeltaStore delta = null;
    // A missing or non-positive deltaId returns null, which tells the caller to build a new
    // sequence.
    if (requestData.containsKey("deltaId")) {
      int deltaID = (Integer) ((ValidParameter) requestData.get("deltaId"))
          .castValue(Integer.class);
      // if no deltaID passed, not an error
      if (deltaID > 0) {
        // only get the properties that we really need for the DeltaStore.
        delta = (IDeltaStore) ClientUtils.queryInfoObject(ClientUtils
            .getInfoStore(getEnterpriseSession()), deltaID, " SI_NAME, SI_CUID, "
            + "SI_ID, SI_ACTION_SEQUENCE_PARAMETERS, SI_CUID2DELTA_MAP, "
            + "SI_MODELCUID_SET, SI_WEB_REQUEST_PARAMETERS ");

        if (delta == null) {
          // A positive id that cannot be found is an error rather than a reason to create a new
          // delta.
          throw new SDKException.InvalidObjectID(deltaID);
        }
      }
    }
    return delta;
  }

  /**
   * Creates the delta store object in the session folder using the information from the
   * input action sequence.
   * 
   * @throws SDKException
   */
  protected IDeltaStore createDeltaStore(final ActionSequence actSeq)
      throws SDKException {
    IInfoStore infoStore = ClientUtils.getInfoStore(getEnterpriseSession());
    IPluginInfo deltaStorePlugin = infoStore.getPluginMgr().getPluginInfo(
        "CrystalEnterprise.DeltaStore");
    IInfoObject deltaObject = infoStore.newInfoObjectCollection().add(deltaStorePlugin);
    IDeltaStore delta = (IDeltaStore) deltaObject;
    // The delta is placed in the session folder.
    delta.setParentID(infoStore.getSessionFolderID());
    int deltaObjID = delta.getID();
    // The title is built from the new object's id; for example, id 1234 gives "temp1234".
    delta.setTitle("temp" + deltaObjID);
    // The sequence is written into the delta before the single save, so both are persisted
    // together.
    actSeq.store(delta, infoStore);
    delta.save();
    return delta;
  }

  /**
   * Assumes an action has no target objects. Creates an action sequence and a new delta
   * store object.
   * 
   * @throws ClientActionException
   * @throws SDKException
   */
  protected void initEmptyActionSequence() throws ClientActionException, SDKException {
    int actionId = (Integer) getCheckedParameter("actId").castValue(Integer.class);
    String context = ActionHelper.CONTEXT_TYPES.standalone.toString();
    if (requestData.containsKey("ctx")) {
      context = getCheckedParameter("ctx").getStringValue();
    }
    String appKind = getCheckedParameter("appKind").getStringValue();
    // An empty id array is passed because this action has no target objects.
    actionSequence = new ActionSequence(actionId, context, appKind, ClientUtils
        .getInfoStore(getEnterpriseSession()), new int[0], locale);
    if (!actionSequence.isASingleAction()) {
      deltaStore = createDeltaStore(actionSequence);
    }
  }

  /**
   * Implements {@link IActionModel#cancel()}.
   * 
   * @see IActionModel#cancel()
   */
  public void cancel() throws SDKException {
    // cancel may succeed only once, and never after the action has completed.
    if (completed) {
      throw new IllegalStateException();
    }
    if (deltaStore != null) {
      deltaStore.deleteNow();
    }
    // This is set only after deleteNow returns, so if the delete throws, cancel can be called
    // again.
    completed = true;
  }

  /**
   * By default, it is not a bulk action. This method must be overwritten to let the
   * unloading code know that it needs to clean up any temporary IInfoObjects, for
   * example.
   */
  public boolean getIsBulk() {

    return false;
  }
}
