package com.torvevia.webutil.jsf.clientaction;

/**
 * Backing bean for any offsite page using ClientComponent.
 * 
 */
public class BackingPageBean extends ClientActionPageBean {
  private static final long serialVersionUID = 1L;
  private static final String RESOURCE_BUNDLE = "com.torvevia.webutil.jsf.Strings";

  /**
   * {@inheritDoc}
   */
  protected String getResourceBundleName() {
    // This base name is shared by every offsite page that uses this bean.
    return RESOURCE_BUNDLE;
  }
}
