package com.torvevia.webutil.jsf.clientaction;

/**
 * <p>An interface defining the create action bean methods for implementation by the web server.
 * </p>
 */
public interface ICreateActionBean {
  
  /**
   * Returns the kind of the object to create.
   * 
   * @return the kind of the object to create
   */
  public String getObjectKind();
	
}
