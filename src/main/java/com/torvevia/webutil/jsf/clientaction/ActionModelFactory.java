package com.torvevia.webutil.jsf.clientaction;

import com.torvevia.webutil.ValidatedRequestData;
import com.torvevia.webutil.clientaction.ClientActionException;
import com.torvevia.webutil.clientaction.MissingParameterException;
import com.crystaldecisions.sdk.exception.SDKException;

import java.util.Locale;

/**
 * Static factory class for building action models.
 * 
 */
class ActionModelFactory {

  /**
   * Creates a new action model.
   * 
   * @param owner - The bean that owns this model. A MissingParameterException is thrown
   *          if no object ids are given and the owner is an inappropriate type for the
   *          model.
   * @param useCachedTimestamps - If true, will use timestamps from load time; otherwise,
   *          will refresh them from the server to check for edit conflicts.
   * @throws SDKException - If an internal XI error occurs
   * @throws ClientActionException - If a serialization error occurs or an invalid action
   *           id is defined
   */
  public static IActionModel createNewModel(final ClientActionPageBean owner,
      final boolean useCachedTimestamps) throws SDKException, ClientActionException {
    ValidatedRequestData vrd = owner.getValidatedRequestData();
    Locale locale = owner.getLocale();
    // The presence of "objIds" decides the model before the owner's type is looked at.
    boolean hasObjectIds = vrd.containsKey("objIds");
    if (hasObjectIds) {
      // Load timestamps unless explicitly disabled.
      int rightsToCheck = ExistingObjectActionModel.RightsToCheck.EDIT;

      // schedule or edit rights, or schedule rights only
      if (owner instanceof IScheduleOrEditExistingObjectBean) {
        // This is tested first, so an owner that implements both interfaces gets SCHEDULE_OR_EDIT.
        // Owners that implement neither get EDIT.
        rightsToCheck = ExistingObjectActionModel.RightsToCheck.SCHEDULE_OR_EDIT;
      } else if (owner instanceof IScheduleExistingObjectBean) {
        rightsToCheck = ExistingObjectActionModel.RightsToCheck.SCHEDULE;
      }

      // The flag is inverted: cached timestamps mean no refresh from the server.
      return new ExistingObjectActionModel(vrd, locale, owner.getProperties(),
          !useCachedTimestamps, rightsToCheck);
    } else if (owner instanceof ICreateActionBean) {
      String kind = ((ICreateActionBean) owner).getObjectKind();
      return new CreateActionModel(vrd, locale, kind);
    } else if (owner instanceof INoExistingObjectBean) {
      return new NullObjectActionModel(vrd, locale);
    } else {
      // There are no ids and the owner is not a create bean or a no-object bean.
      throw new MissingParameterException("objIds", locale);
    }
  }

  /**
   * Private constructor to prevent instantiation.
   */
  private ActionModelFactory() {
  }

}
