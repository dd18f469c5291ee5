package com.torvevia.webutil.jsf.clientaction;

import java.io.Serializable;

/**
 * Empty data object for ClientActionPageBean
 * 
 */
public class BaseDataObject implements IDataObject, Serializable {

}
