package com.torvevia.webutil.jsf.clientaction;

/**
 * <p>A marker interface for beans that schedule an existing object.
 * </p>
 */
public interface IScheduleExistingObjectBean {

}
