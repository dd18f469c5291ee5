package com.torvevia.webutil.jsf.model;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.servergroup.IServerGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This bean returns the list of server groups in the repository.
 *
 */
public class ServerGroupList implements Serializable
{
    public ServerGroupList()
    {
    }

    /** Name and ID of one server group. */
    public class ServerGroup implements Serializable
    {

        /**
         * ServerGroup is an inner, non-static class, so each instance holds a reference to its
         * ServerGroupList. Serializing one group also serializes the enclosing list.
         */
        public String Name = null;
        public int ID = 0;

        /**
         * Constructor
         *
         * @param name is the user-friendly name of the ServerGroup
         * @param id is the CMS-internal ID of the ServerGroup (SI_ID)
         */
        public ServerGroup(
            String name,
            int id)
        {
            this.Name = name;
            this.ID = id;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        public int hashCode(){
        	// The hash uses the same two fields that equals compares, so equal groups hash alike.
        	// A null Name contributes 0.
        	final int PRIME = 31;
        	int result = 1;
        	result = PRIME * result + ID;
        	result = PRIME * result + ((Name == null) ? 0 : Name.hashCode());
        	return result;
        }
        
        /** 
         * (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object obj)
        {
            boolean result = false;
            if (this == obj)
            {     
                result = true; 
            }
            else if (obj != null && getClass().getName().equals(obj.getClass().getName()))
            {
            	// The class names matched above, so this cast holds.
            	ServerGroup other = (ServerGroup) obj;
            	
                if (ID == other.ID)
                {
                    if (Name == null)
                    {
                        if (other.Name == null)
                        {
                            result = true;
                        }
                    } 
                    else 
                    {
                        if (Name.equals(other.Name))
                        {
                            result = true;
                        }
                    }
                } 
            }
            
            return result;
        }
    }

    /** List of Server Groups. */
    private List serverGroups = Collections.EMPTY_LIST;

    /**
     * Initializes the list of ServerGroups Retrieves all ServerGroups in the CMS repository.
     *
     * @param iStore InfoStore used to query the server groups
     * @throws SDKException raised when the query fails
     */
    public void init(IInfoStore iStore)
        throws SDKException
    {
        // Fetches only the ID and name of each ServerGroup object, sorted by name. The list below
        // keeps that order.
        String query = "SELECT SI_ID, SI_NAME FROM CI_SYSTEMOBJECTS WHERE SI_KIND = '";
        
        query = query + "ServerGroup";
        
        query = query + "' ORDER BY SI_NAME";

        IInfoObjects groups = iStore.query(query);
        int totalGroups = groups.size();

        // Replaces the shared immutable empty list. Until init runs, getServerGroups returns that
        // empty list, and adding to it throws.
        this.serverGroups = new ArrayList(totalGroups);

        for (int i = 0; i < totalGroups; i++)
        {
            IServerGroup currGroup = (IServerGroup) groups.get(i);
            // Null entries are skipped, so the list can hold fewer than totalGroups items.
            if(currGroup != null)
            {
	            ServerGroup group = new ServerGroup(currGroup.getTitle(), currGroup.getID());
	            serverGroups.add(group);
            }
        }
    }

    /**
     * Returns list of ServerGroups in CMS system.
     *
     * @return list of <CODE>ServerGroup</CODE> items, ordered by name
     */
    public List getServerGroups()
    {
        return serverGroups;
    }
}
