package com.torvevia.webutil.jsf.clientaction;

/**
 * <p>A marker interface for beans that schedule or edit an existing object.
 * </p>
 */
public interface IScheduleOrEditExistingObjectBean {
	
}
