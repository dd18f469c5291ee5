package com.torvevia.webutil.jsf.clientaction;

/**
 * <p>A marker interface for beans that do not work on an existing object.
 * </p>
 */
public interface INoExistingObjectBean {
	
}
