/*
 * Holds two sorted registries of Query objects and signs query strings with an HMAC. Relationship
 * queries are keyed by CUID, and security queries by a de-duplicated name joined to their id. A
 * Query carries a query string with its identifying fields plus two untyped lists, which by their
 * names hold Right and Context entries. The static getInstallString reads a value from the
 * enterprise system object that callers can pass to getQueryMAC to vary the HMAC key, so a MAC
 * only matches one computed with the same install string. Query, Right and Context are inner,
 * non-static Serializable classes, so each instance keeps a reference to its QueryManager and
 * serializes it along with itself.
 */
package com.torvevia.webutil.admin;

import com.torvevia.webutil.ClientUtils;
import com.crystaldecisions.celib.stringhandler.BinToAscii;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class QueryManager implements Serializable
{
    private static final long serialVersionUID = -1347516541658116117L;

    /**
     * Keyed by CUID, so a second query with the same CUID replaces the first. TreeMap keeps keys
     * in natural String order, so iteration is sorted, and a null key throws NullPointerException.
     */
    private Map relationshipQueries = new TreeMap();
    /**
     * Keyed by the query name, with any "(n)" suffix, concatenated with its id, so entries sort by
     * name first.
     */
    private Map securityQueries = new TreeMap();


    /**
     * Immutable except for the rights and contexts lists, which are set after construction and
     * stay null until then. Equality and hashing use CUID, Id, name and queryString only, so two
     * queries that differ only in kind, rights or contexts compare equal.
     */
    public class Query implements Serializable
    {
        private static final long serialVersionUID = -486741183892179085L;

        final private String queryString;
        final private String Id;
        final private String CUID;
        final private String kind;
        final private String name;
        private List rights;
        private List contexts;

        /**
         * Parameter order is queryString, id, cuid, name, kind. The add methods of QueryManager
         * take cuid before id and reorder the arguments when they construct a Query.
         */
        public Query(String queryString, String id, String cuid, String name, String kind)
        {
            this.name = name;
            this.queryString = queryString;
            this.Id = id;
            this.CUID = cuid;
            this.kind = kind;
        }

        public String getCUID()
        {
            return CUID;
        }

        public String getId()
        {
            return Id;
        }

        public String getName()
        {
            return this.name;
        }

        public String getQueryString()
        {
            return this.queryString;
        }

        public String getKind()
        {
            return this.kind;
        }

        /**
         * Returns the CUID alone, so a Query printed or shown in a list appears as its CUID, or as
         * null if it was built with a null cuid.
         */
        public String toString()
        {
            return this.CUID;
        }

        @Override
        public int hashCode()
        {
            // Combines the same four fields that equals compares, so equal queries hash equally; a
            // null field contributes 0.
            final int PRIME = 31;
            int result = 1;
            result = PRIME * result + ((CUID == null) ? 0 : CUID.hashCode());
            result = PRIME * result + ((Id == null) ? 0 : Id.hashCode());
            result = PRIME * result + ((name == null) ? 0 : name.hashCode());
            result = PRIME * result + ((queryString == null) ? 0 : queryString.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }

            if (obj == null)
            {
                return false;
            }

            if (getClass() != obj.getClass())
            {
                return false;
            }

            Query other = (Query) obj;

            if (CUID == null)
            {
                if (other.CUID != null)
                {
                    return false;
                }
            }
            else if (!CUID.equals(other.CUID))
            {
                return false;
            }

            if (Id == null)
            {
                if (other.Id != null)
                {
                    return false;
                }
            }
            else if (!Id.equals(other.Id))
            {
                return false;
            }

            if (name == null)
            {
                if (other.name != null)
                {
                    return false;
                }
            }
            else if (!name.equals(other.name))
            {
                return false;
            }

            if (queryString == null)
            {
                if (other.queryString != null)
                {
                    return false;
                }
            }
            else if (!queryString.equals(other.queryString))
            {
                return false;
            }

            return true;
        }

        public List getRights()
        {
            return rights;
        }

        /**
         * Stores the caller's list reference as is, so later changes to that list are seen through
         * getRights.
         */
        public void setRights(List rights)
        {
            this.rights = rights;
        }

        public List getContexts()
        {
            return contexts;
        }

        public void setContexts(List contexts)
        {
            this.contexts = contexts;
        }


    }

    /**
     * One access-right entry. isOwner is held as a String rather than a boolean. equals and
     * hashCode cover all seven fields, while compareTo looks only at description, so sorting
     * groups rights by description regardless of their other fields.
     */
    public class Right implements Serializable, Comparable
    {
        private static final long serialVersionUID = 1283552712519811925L;
        private String rightId;
        private String isOwner;
        private String valueId;

        private String collection;
        private String category;

        private String description; // Description is used for display purposes.

        private String name;

        /**
         * Sets isOwner to the string "false"; the seven-argument constructor is the way to give
         * another value.
         */
        public Right(String rightId, String valueId, String collection, String category, String desc, String name)
        {
            this.rightId = rightId;
            this.valueId = valueId;
            this.collection = collection;
            this.category = category;
            this.description = desc;
            this.name = name;
            this.isOwner = String.valueOf(false);

        }

        public Right(String rightId, String isOwner, String valueId, String collection, String category, String desc, String name)
        {
            this.rightId = rightId;
            this.isOwner = isOwner;
            this.valueId = valueId;
            this.collection = collection;
            this.category = category;
            this.description = desc;
            this.name = name;
        }

        public String getRightId()
        {
            return rightId;
        }

        public void setRightId(String rightId)
        {
            this.rightId = rightId;
        }

        public String getIsOwner()
        {
            return isOwner;
        }

        public void setIsOwner(String isOwner)
        {
            this.isOwner = isOwner;
        }

        public String getValueId()
        {
            return valueId;
        }

        public void setValueId(String valueId)
        {
            this.valueId = valueId;
        }

        public String getDescription()
        {
            return description;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getCategory()
        {
            return category;
        }

        public void setCategory(String category)
        {
            this.category = category;
        }

        public String getCollection()
        {
            return collection;
        }

        public void setCollection(String collection)
        {
            this.collection = collection;
        }

        @Override
        public int hashCode()
        {
            final int PRIME = 31;
            int result = 1;
            result = PRIME * result + ((category == null) ? 0 : category.hashCode());
            result = PRIME * result + ((collection == null) ? 0 : collection.hashCode());
            result = PRIME * result + ((description == null) ? 0 : description.hashCode());
            result = PRIME * result + ((isOwner == null) ? 0 : isOwner.hashCode());
            result = PRIME * result + ((name == null) ? 0 : name.hashCode());
            result = PRIME * result + ((rightId == null) ? 0 : rightId.hashCode());
            result = PRIME * result + ((valueId == null) ? 0 : valueId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }

            if (obj == null)
            {
                return false;
            }

            if (getClass() != obj.getClass())
            {
                return false;
            }

            Right other = (Right) obj;

            if (category == null)
            {
                if (other.category != null)
                {
                    return false;
                }
            }
            else if (!category.equals(other.category))
            {
                return false;
            }

            if (collection == null)
            {
                if (other.collection != null)
                {
                    return false;
                }
            }
            else if (!collection.equals(other.collection))
            {
                return false;
            }

            if (description == null)
            {
                if (other.description != null)
                {
                    return false;
                }
            }
            else if (!description.equals(other.description))
            {
                return false;
            }

            if (isOwner == null)
            {
                if (other.isOwner != null)
                {
                    return false;
                }
            }
            else if (!isOwner.equals(other.isOwner))
            {
                return false;
            }

            if (name == null)
            {
                if (other.name != null)
                {
                    return false;
                }
            }
            else if (!name.equals(other.name))
            {
                return false;
            }

            if (rightId == null)
            {
                if (other.rightId != null)
                {
                    return false;
                }
            }
            else if (!rightId.equals(other.rightId))
            {
                return false;
            }

            if (valueId == null)
            {
                if (other.valueId != null)
                {
                    return false;
                }
            }
            else if (!valueId.equals(other.valueId))
            {
                return false;
            }

            return true;
        }

        /*
         * Right objects should be compared by 'description' (Right Name).
         */
        public int compareTo(Object o)
        {
            // Compares case-insensitively by lowercasing both descriptions: "Edit" against
            // "delete" becomes "edit" against "delete" and returns a positive value. Returns 0
            // when this description is null or o is null or not a Right. The other right's
            // description must be non-null, or toLowerCase throws NullPointerException.
            int retVal = 0;
            if( null != description && null != o && o instanceof Right )
            {
                String thisDescription = description.toLowerCase();
                String oDescription = ( (Right) o).getDescription().toLowerCase();
                retVal = thisDescription.compareTo(oDescription);
            }
            return retVal;
        }
    }

    /**
     * One scope entry for a query. equals and hashCode use includeChildren, subScopeId and
     * subScopeName only, so contexts that differ only in the selected scope id or name are equal.
     */
    public class Context implements Serializable, Comparable
    {
        private static final long serialVersionUID = -876277567490597756L;

        private String includeChildren;
        private String subScopeId;
        private String subScopeName;
        private String selectedScope;
        private String selectedScopeName;

        /**
         * The children argument fills includeChildren and stays a String; selectedScopeId fills
         * the field selectedScope.
         */
        public Context(String children, String subScopeId, String subScopeName, String selectedScopeId, String selectedScopeName)
        {
            this.includeChildren = children;
            this.subScopeId = subScopeId;
            this.subScopeName = subScopeName;
            this.selectedScope = selectedScopeId;
            this.selectedScopeName = selectedScopeName;
        }

        public String getIncludeChildren()
        {
            return includeChildren;
        }

        public void setIncludeChildren(String includeChildren)
        {
            this.includeChildren = includeChildren;
        }

        public String getSubScopeId()
        {
            return subScopeId;
        }

        public void setSubScopeId(String subScopeId)
        {
            this.subScopeId = subScopeId;
        }

        /*
         * Context objects should be compared by 'path' (subScope ID).
         */
        public int compareTo(Object o)
        {
            // Orders by lowercased subScopeId. Returns 0 if this subScopeId is null or o is null
            // or not a Context, and throws NullPointerException if the other context's subScopeId
            // is null.
            int retVal = 0;
            if( null != subScopeId && null != o && o instanceof Context)
            {
                String thisSubScopeId = subScopeId.toLowerCase();
                String oSubScopeId = ( (Context) o).getSubScopeId().toLowerCase();
                retVal = thisSubScopeId.compareTo(oSubScopeId);
            }
            return retVal;
        }

        @Override
        public int hashCode()
        {
            final int PRIME = 31;
            int result = 1;
            result = PRIME * result + ((includeChildren == null) ? 0 : includeChildren.hashCode());
            result = PRIME * result + ((subScopeId == null) ? 0 : subScopeId.hashCode());
            result = PRIME * result + ((subScopeName == null) ? 0 : subScopeName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }

            if (obj == null)
            {
                return false;
            }

            if (getClass() != obj.getClass())
            {
                return false;
            }
            Context other = (Context) obj;
            if (includeChildren == null)
            {
                if (other.includeChildren != null)
                {
                    return false;
                }
            }
            else if (!includeChildren.equals(other.includeChildren))
            {
                return false;
            }

            if (subScopeId == null)
            {
                if (other.subScopeId != null)
                {
                    return false;
                }
            }
            else if (!subScopeId.equals(other.subScopeId))
            {
                return false;
            }

            if (subScopeName == null)
            {
                if (other.subScopeName != null)
                {
                    return false;
                }
            }
            else if (!subScopeName.equals(other.subScopeName))
            {
                return false;
            }

            return true;
        }

        public String getSubScopeName()
        {
            return subScopeName;
        }

        public void setSubScopeName(String subScopeName)
        {
            this.subScopeName = subScopeName;
        }

        public void setSelectedScope(String selectedScopeId)
        {
            this.selectedScope = selectedScopeId;
        }

        public String getSelectedScope()
        {
            return this.selectedScope;
        }

        public void setSelectedScopeName(String selectedScopeName)
        {
            this.selectedScopeName = selectedScopeName;
        }

        public String getSelectedScopeName()
        {
            return this.selectedScopeName;
        }

    }

    public Object addRelationshipQuery(String queryString, String cuid, String id, String name, String kind)
    {

        // Returns the Query previously stored under this CUID, or null if there was none, as
        // Map.put does; the new query always replaces the old one.
        return relationshipQueries.put(cuid, new Query(queryString, id, cuid, name, kind));
    }

    /**
     * Never overwrites an entry: when name+id is taken it tries name(2)+id, then name(3)+id, and
     * so on until a key is free. For name "Sales" and id "7" with "Sales7" present, mapKey becomes
     * "Sales(2)" and the stored key is "Sales(2)7". The stored and returned Query carries the
     * suffixed name, not the name passed in.
     */
    public Query addSecurityQuery(String queryString, String cuid, String id, String name, String kind)
    {
        // Starts at 2 because the unsuffixed name counts as the first.
        int counter = 2;
        String mapKey = name;
        while (this.securityQueries.containsKey(mapKey + id))
        {
            mapKey = name + "(" + (counter++) + ")";
        }
        Query q = new Query(queryString, id, cuid, mapKey, kind);
        securityQueries.put(mapKey + id, q);
        return q;
    }

    /**
     * Returns the TreeMap's own entry-set view in CUID order. It reflects later additions, and
     * removing from it removes from the manager.
     */
    public Set getRelationshipQueryEntries()
    {
        return relationshipQueries.entrySet();

    }

    /**
     * Live entry-set view, ordered by the composed name+id key.
     */
    public Set getSecurityQueryEntries()
    {
        return securityQueries.entrySet();
    }


    public Query getRelationshipQuery(String key)
    {
        return (Query) relationshipQueries.get(key);
    }

    /**
     * The key must be the composed name+id string built by addSecurityQuery, such as "Sales(2)7",
     * not the CUID.
     */
    public Query getSecurityQuery(String key)
    {
        return (Query) this.securityQueries.get(key);
    }

    /**
     * MACs from this overload match only those computed with a null install string, never ones
     * keyed with an installation value.
     */
    public static String getQueryMAC(String queryString) throws NoSuchAlgorithmException, InvalidKeyException, IllegalStateException
    {
        return getQueryMAC(queryString, null);
    }

    /**
     * Calculates the installation string that should be used to obfuscate the HMAC key
     *
     * @param session enterprise session that will be queried for the installation string.
     *
     * @return the installation string.
     * @throws SDKException
     */
    public static String getInstallString(IEnterpriseSession session) throws SDKException
    {
        // Passed to ClientUtils.queryInfoObject with the property list "SI_ID, SI_CUID" to fetch
        // sysObj, whose CUID is then read.
        final int SEC_ID_APSID = 4;
        IInfoStore infoStore = ClientUtils.getInfoStore(session);
        IInfoObject sysObj = ClientUtils.queryInfoObject(infoStore, SEC_ID_APSID, "SI_ID, SI_CUID");

        String strInstallString = null;
        // When no object comes back the method returns null, which getQueryMAC treats as having no
        // install string.
        if (null != sysObj)
        {
            strInstallString = sysObj.getCUID();
            // Drops the first two characters of the CUID, so "AbXYZ" gives "XYZ". A CUID shorter
            // than two characters would throw StringIndexOutOfBoundsException.
            strInstallString = strInstallString.substring(2);
        }
        return strInstallString;
    }

    /**
     * Returns the HMAC-SHA1 of the query string's bytes in the platform default charset, rendered
     * as text by BinToAscii.ToAscii. The seven-byte key array is created fresh on each call, so
     * XOR changes never carry over between calls. A MAC is checked by recomputing it with the same
     * install string and comparing the results.
     */
    public static String getQueryMAC(String queryString, String installString)
            throws NoSuchAlgorithmException, InvalidKeyException, IllegalStateException
    {

        // Construct the HMAC SHA1 algorithm with a DES key.
        // The key is made even more complicated by using an exclusive or operation with a string
        // that is unique per BOE installation.

        byte desKeyData[] =
        {
         0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07
        };

        // XORs each of the seven key bytes with the matching leading byte of the install string.
        // The install string must therefore yield at least seven bytes in the default charset, or
        // the loop throws ArrayIndexOutOfBoundsException; bytes past the seventh are ignored.
        if (null != installString)
        {
            byte installBytes[] = installString.getBytes();
            for (int i = 0; i < desKeyData.length; i++)
            {
                desKeyData[i] ^= installBytes[i];
            }
        }

        Mac mac = Mac.getInstance("HmacSHA1");
        SecretKeySpec key = new SecretKeySpec(desKeyData, "DES");
        // getInstance throws NoSuchAlgorithmException when HmacSHA1 is unavailable, and init
        // throws InvalidKeyException if the provider rejects the key; both propagate to the
        // caller.
        mac.init(key);
        byte[] rawMac = mac.doFinal(queryString.getBytes());
        return BinToAscii.ToAscii(rawMac);
    }

	/**
	 * @return the securityQueries
	 */
	public Map getSecurityQueries()
	{
		// Returns the internal map itself, so callers can change the registry directly without
		// going through addSecurityQuery's renaming.
		return securityQueries;
	}

}
