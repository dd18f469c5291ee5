/*
 * Defines exactly three serializable context constants, each identified by a string, and maps
 * strings back to those constants.
 */
package com.torvevia.webutil.clientaction;

import java.io.Serializable;

public class ActionContext implements Serializable 
{    
	public static final ActionContext STANDALONE = new ActionContext("standalone");    
	public static final ActionContext SINGLEPAGE = new ActionContext("singlepage");    
	public static final ActionContext MULTIPAGE = new ActionContext("multipage");    
	
	private String stringRep;    
	
	public String toString() { 
		return stringRep;    
	}    
	
	public static ActionContext[] values() { 
		return new ActionContext[]{STANDALONE, SINGLEPAGE, MULTIPAGE}; 
	}    
	
	/**
	 * Matching is exact and case-sensitive; an unknown or null string yields null rather than an
	 * exception.
	 */
	public static ActionContext parseContext(String contextString) 
  { 
		ActionContext[] contexts = values(); 
		for (int i = 0; i < contexts.length; i++) 
    { 
			if(contexts[i].toString().equals(contextString)) { 
				return contexts[i]; 
			} 
		} 
		
		return null;
  }    
	
	/**
	 * Private, so the three constants are the only instances created through construction.
	 */
	private ActionContext(String stringRep) { 
		this.stringRep = stringRep; 
	}

	/** A deserialized context is the constant of the same name. */
	private Object readResolve() {
		return parseContext(stringRep);
	}
}
