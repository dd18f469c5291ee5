package com.torvevia.webutil.jsf.clientaction;

import com.torvevia.webutil.PlatformConstants;
import com.torvevia.webutil.clientaction.ClientActionException;
import com.crystaldecisions.sdk.exception.SDKException;

import java.io.Serializable;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Abstract class that handles viewing and editing of
 * a document object's properties (title, description, etc.) The default behaviour
 * of this bean is to let the user edit the title and description for a single
 * object.
 * </p>
 *
 */
public abstract class InfoObjectPropertiesBean extends ClientActionPageBean implements Serializable {

  /**
   * Manages all post-update initialization
   */
  protected boolean fromUpdate = false;
  private String title;
  private String desc;
  private static final String BUNDLE_NAME = "com.torvevia.webutil.jsf.Strings";
  
  /**
   * If overriding, your implementation must call super.initBean(req)
   * {@inheritDoc}
   */
  protected void initBean(final HttpServletRequest req)
    throws Exception
  {
    super.initBean(req);
    title = getInfoObject().getTitle();
    desc = getInfoObject().getDescription();
  }

  /**
   * Return a resource bundle label string for the title field (for example, "Name" for scheduling.)
   * @return The resource bundle string corresponding to the message for the title field.
   */
  public abstract String getTitleLabel();

  /** {@inheritDoc} */
  protected String getProperties() {
    return "SI_ID, SI_NAME, SI_CUID, SI_UPDATE_TS, SI_DESCRIPTION";
  }


  /**
   * Update the title and description. Override this method to add
   * more properties to save before calling this superclass method.
   * @throws SDKException if errors occur while setting the SDK object properties.
   * @throws ClientActionException if the title is empty.
   */
  protected void setObjectProperties()
  throws SDKException, ClientActionException {
    super.setObjectProperties();
    if ( null==title || title.trim().length() == 0) {
        throw new ClientActionException(
        		ResourceBundle.getBundle(BUNDLE_NAME, getLocale())
        		                   .getString("ErrorUpdate"));
    }
    if (isTitleEditable()) {
      int maxLen = getTitleMaxLength();
      if (maxLen >= 0 && title.length() > maxLen) {
        title = title.substring(0, maxLen);
      }
      getInfoObject().setTitle(title);
    }
    int maxLen = getDescriptionMaxLength();
    if (maxLen >= 0 && desc.length() > maxLen) {
      desc = desc.substring(0, maxLen);
    }
    getInfoObject().setDescription(desc);
  }

  /**
   * Can the title for this object be edited?
   * @return Whether the title for this object can be edited.
   */
  public boolean isTitleEditable() {
    return true;
  }

  /**
   * Get the title of this document
   * @return the document title
   */
  public String getTitle() {
    return title;
  }

  /**
   * Set the title of this document
   * @param title the title of this document
   */
  public void setTitle(final String title) {
    this.title = title;
  }

  /**
   * Return the maximum length of the title
   * @return the maximum length of the title
   */
  public int getTitleMaxLength() {
    return PlatformConstants.MAX_INFOOBJECT_TITLE_LENGTH;
  }

  /**
   * Get the description of this document
   * @return the description of this document
   */
  public String getDescription() {
    return desc;
  }

  /**
   * Set the description of this document
   * @param desc the description of this document
   */
  public void setDescription(final String desc) {
    this.desc = desc;
  }
  
  /**
   * Return the maximum length of the description
   * @return the maximum length of the description
   */
  public int getDescriptionMaxLength() {
    return PlatformConstants.MAX_INFOOBJECT_DESCRIPTION_LENGTH;
  }

}
