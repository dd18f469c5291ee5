package com.torvevia.webutil.jsf.clientaction;

/**
 * A marker interface identifying a class as a data object.
 */
public interface IDataObject {
}
