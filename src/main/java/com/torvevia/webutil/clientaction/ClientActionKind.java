package com.torvevia.webutil.clientaction;

import java.io.Serializable;

/**
 * Wrapper around the various types of applications
 * that can be associated with an object.
 */
public final class ClientActionKind implements Serializable
{
    /* Usage descript whose value is a report kind or qualifier that id represents */
    public static final int USAGE_KIND      = 0;

    /* Usage descript whose value is a report extension */
    public static final int ACTIONTYPE_KIND = 1;

    /* For an object, a specific client action */
    public static final int ACTIONNAME_KIND = 2;


    private String usage;
    private String id;
    private int kind;


    public ClientActionKind(String id, int kind) {
        this(null, id, kind);
    }

    /**
     * Create a ClienActionKind which represents an application for
     * viewing a report or executing an action
     * @param id the thing to operate upon.
     * @param kind the kind of thing, ACTIONNAME_KIND or ACTIONTYPE_KIND or USAGE_KIND)
     * @param usage the usage, or null to derive it from id and kind
     */
    public ClientActionKind(String usage, String id, int kind)
    {
    	//no usage given
    	if(usage == null) {
    		//for a usage kind the id is the usage
    		if(kind == USAGE_KIND)
    	 {
    			this.usage = id;
    		} else {
    			// Any kind other than USAGE_KIND without an explicit usage gets "OBJ.QUERY".
    			this.usage = "OBJ.QUERY";
    		} } else 
    			//usage given explicitly
    		{ this.usage = usage; }
	
    	this.id = id;
    	//out-of-range kinds fall back to ACTIONNAME_KIND
    	if((kind < USAGE_KIND) || (kind > ACTIONNAME_KIND))
    	kind = ACTIONNAME_KIND;
    	// For example, kind 7 or -1 is stored as 2.
    	this.kind = kind;
    	
    	
    }

    public String getUsage()
    {
        return usage;
    }

    public String getId()
    {
        return id;
    }
    

    public int getKind()
    {
        return kind;
    }

    /**
     * id and usage are compared ignoring case, so ("OBJ.QUERY","abc",1) equals
     * ("obj.query","ABC",1). A null id throws NullPointerException once o passes the class check.
     */
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(o == null || getClass() != o.getClass())
        {
            return false;
        }

        ClientActionKind that = (ClientActionKind)o;

        if(kind != that.kind)
        {
            return false;
        }

        if(!id.equalsIgnoreCase(that.id))
        {
            return false;
        }
        
        if(usage != null ? !usage.equalsIgnoreCase(that.usage) : that.usage != null)
        {
        	return false;
        }

        return true;
    }

    public int hashCode()
    {
        int result;
        // Lower-casing keeps hashCode consistent with the case-insensitive equals; a null usage
        // counts as 0.
        result = (usage != null ? usage.toLowerCase().hashCode() : 0);
        result = 31 * result + id.toLowerCase().hashCode();
        result = 31 * result + kind;
        return result;
    }

}
