package com.torvevia.webutil.clientaction;

import com.torvevia.sdk.plugin.desktop.clientaction.internal.AbstractClientActionCore;
import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * class to maintain grouping of actions to <usage, container, application>
 */
public class ActionGrouping implements Serializable
{
    /**
     * Every ClientAction and ClientActionSet; feeds both the name map and the type map.
     */
    private static final String CREATE_ACTION_NAME_TO_QUERY = 
        "SELECT SI_ID, " +
               "SI_NAME, " +
               "SI_APPLIED_PROPERTIES " +
        "FROM CI_APPOBJECTS " +
        "WHERE SI_KIND in ('ClientAction', 'ClientActionSet')";

    private Map usageNameToIdMap;
    private Map usageIdToNameMap;
    private Map containerToUsageMap;
    private Map usageToActionMap;
    private Map applicationToActionMap;
    private Map actionNameToIdMap;
    private Map actionTypeToIdsMap;

    /**
     * Initialize an instance of ActionGrouping based on the data in InfoStore for
     * use in query service.
     * 
     * @param infoStore
     * @throws SDKException 
     */
    public ActionGrouping(IInfoStore infoStore) throws SDKException
    {
        initialize(infoStore);
    }

    /**
     * Get a Map with client action usage names as keys ( java.lang.Strings ) 
     * and usage IDs as values ( Integers ).
     * This Map is immutable.
     * 
     * @return
     */
    public Map getUsageNameToIdMap()
    {
        return usageNameToIdMap;
    }

    /**
     * Get a Map with client action usage IDs as keys ( Integers ) and usage 
     * names as values ( java.lang.Strings ).
     * 
     * @return
     */
    public Map getUsageIdToNameMap()
    {
        return usageIdToNameMap;
    }

    /**
     * Get a Map with container ProgIDs as keys 
     * ( java.lang.Strings ) and Sets of container usage ids as values 
     * ( java.util.Set whose values are Integers ).
     * This Map is immutable.
     * 
     * @return
     */
    public Map getContainerToUsageMap()
    {
        return containerToUsageMap;
    }

    /**
     * Get a Map with action usage ids as keys ( Integers ) and action ids as 
     * values ( java.util.Set whose values are Integers ).
     * This Map is immutable.
     * 
     * @return
     */
    public Map getUsageToActionMap()
    {
        return usageToActionMap;
    }

    /**
     * Get a Map with application kinds as keys 
     * ( java.lang.Strings ) and Sets of action ids as values 
     * ( java.util.Set whose values are Integers ).
     * This Map is immutable.
     * 
     * @return
     */
    public Map getApplicationToActionMap()
    {
        return applicationToActionMap;
    }

    /**
     * Get a Map with action names as keys 
     * ( java.lang.Strings ) and action ids as values ( Integers ).
     * This Map is immutable.
     * 
     * @return
     */
    public Map getActionNameToIdMap()
    {
        return actionNameToIdMap;
    }

    /**
     * Get a Map with action types as keys ( java.lang.Strings ) 
     * and Sets of action ids as values ( java.util.Set whose values are Integers )
     * This Map is immutable.
     * 
     * @return
     */
    public Map getActionTypeToIdsMap()
    {
        return actionTypeToIdsMap;
    }

    /**
     * Initialize the object based on the data in the InfoStore. All private
     * members should be set by this method.
     * 
     * @param infoStore
     * @throws SDKException 
     */
    private void initialize(IInfoStore infoStore) throws SDKException
    {
        // With a null store every map stays null and each getter returns null.
        if (infoStore == null)
            return;

        // Each step runs its own query and reads no map built by another step. The maps are filled
        // once here and never refreshed.
        containerToUsageMap = 
            Collections.unmodifiableMap(createContainerToActionUsageMap(infoStore));
        createActionUsageToActionMap(infoStore);
        applicationToActionMap = 
            Collections.unmodifiableMap(createApplicationToActionMap(infoStore));
        createActionNameToMapping(infoStore);
    }

    /**
     * Create usageNameToIdMap, usageIdToNameMap and usageToActionMap.
     * 
     * @param infoStore
     * @throws SDKException 
     */
    private void createActionUsageToActionMap(IInfoStore infoStore) throws SDKException
    {
        if (infoStore == null)
        {
            throw new NullPointerException("infoStore is null");
        }

        String query = "SELECT SI_NAME, " +
                               "SI_ID, " +
                               "SI_USAGE_ACTIONS " +
                        "FROM CI_APPOBJECTS, CI_SYSTEMOBJECTS " +
                        "WHERE PARENTS (\"SI_NAME='ActionUsage-Action'\", \"SI_KIND in ('ClientAction', 'ClientActionSet')\")";
        // Each returned usage object lists its action ids in the SI_USAGE_ACTIONS bag.
        IInfoObjects objs = infoStore.query(query);

        // A null query result gives empty maps rather than null ones.
        if (objs == null)
        {
            usageNameToIdMap = Collections.EMPTY_MAP;
            usageIdToNameMap = Collections.EMPTY_MAP;
            usageToActionMap = Collections.EMPTY_MAP;
            return;
        }

        usageNameToIdMap = new HashMap(objs.size());
        usageIdToNameMap = new HashMap(objs.size());
        usageToActionMap = new HashMap(objs.size());

        Iterator it = objs.iterator();
        while (it.hasNext())
        {
            IInfoObject obj = (IInfoObject)it.next();
            String title = obj.getTitle();

            Property props = (Property)obj.properties().getProperty(PropertyIDs.SI_USAGE_ACTIONS);
            // The bag is read as an array whose length is held under SI_TOTAL.
            PropertyArrayHelper srcBagHelper = 
                new PropertyArrayHelper(props.getPropertyBag(), PropertyIDs.SI_TOTAL);
            Set actionIds = new HashSet(srcBagHelper.size());
            Iterator propIt = srcBagHelper.iterator();
            while (propIt.hasNext())
            {
                Integer actionId = (Integer)propIt.next();
                actionIds.add(actionId);
            }

            // add them to usageToActionMap
            Integer id = new Integer(obj.getID());
            // Duplicate usage titles: the last object read wins in usageNameToIdMap, while each id
            // keeps its own entries.
            usageToActionMap.put(id, actionIds);

            // add the items to usageNameToIdMap and usageIdToNameMap
            usageNameToIdMap.put(title, id);
            usageIdToNameMap.put(id, title);
        }

        // make the name and action maps unmodifiable
        usageNameToIdMap = Collections.unmodifiableMap(usageNameToIdMap);
        usageToActionMap = Collections.unmodifiableMap(usageToActionMap);
    }

    /**
     * Create a Map with application kinds ( java.lang.Strings ) as 
     * keys and Sets of action ids( java.util.Set whose values are Integers ) as 
     * values.
     * 
     * @param infoStore
     * @return
     * @throws SDKException 
     */
    private Map createApplicationToActionMap(IInfoStore infoStore) throws SDKException
    {
        if (infoStore == null)
        {
            throw new NullPointerException("infoStore is null");
        }

        String query = "SELECT SI_KIND, " +
                               "SI_APPLICATION_ACTIONS " +
                        "FROM CI_APPOBJECTS, CI_SYSTEMOBJECTS " +
                        "WHERE PARENTS (\"SI_NAME='Application-Action'\", \"SI_KIND in ('ClientAction', 'ClientActionSet')\")";
        IInfoObjects infoObjects = infoStore.query(query);

        if (infoObjects == null)
        {
            return Collections.EMPTY_MAP;
        }

        Map result = new HashMap(infoObjects.size());

        Iterator it = infoObjects.iterator();
        while (it.hasNext())
        {
            IInfoObject obj = (IInfoObject)it.next();
            
            // Each result object is keyed by its kind below. A later object of the same kind
            // replaces the earlier set rather than merging.
            Property props = (Property)obj.properties().getProperty(PropertyIDs.SI_APPLICATION_ACTIONS);
            PropertyArrayHelper srcBagHelper = 
                new PropertyArrayHelper(props.getPropertyBag(), PropertyIDs.SI_TOTAL);
            Set actionIds = new HashSet(srcBagHelper.size());
            Iterator propIt = srcBagHelper.iterator();
            while (propIt.hasNext())
            {
                Integer actionId = (Integer)propIt.next();
                actionIds.add(actionId);
            }

            result.put (obj.getKind(), actionIds);
        }

        return result;
    }

    /**
     * Create a Map with container ProgID strings as keys and Sets ( java.util.Set )
     * with usage ids ( java.lang.Integer ) as values.
     * 
     * @param infoStore
     * @return
     * @throws SDKException 
     */
    private Map createContainerToActionUsageMap(IInfoStore infoStore) throws SDKException
    {
        if (infoStore == null)
        {
            throw new NullPointerException("infoStore is null");
        }

        String query = "SELECT SI_PROGID, " +
                               "SI_CONTAINER_USAGES " +
                        "FROM CI_APPOBJECTS, CI_SYSTEMOBJECTS " +
                        "WHERE PARENTS (\"SI_NAME='Container-ActionUsage'\", \"SI_KIND = 'ClientActionUsage'\")";
        IInfoObjects objs = infoStore.query(query);

        if (objs == null)
            return Collections.EMPTY_MAP;

        Map result = new HashMap();
        Iterator it = objs.iterator();
        while (it.hasNext())
        {
            IInfoObject obj = (IInfoObject)it.next();

            Property props = (Property)obj.properties().getProperty(PropertyIDs.SI_CONTAINER_USAGES);
            PropertyArrayHelper srcBagHelper = 
                new PropertyArrayHelper(props.getPropertyBag(), PropertyIDs.SI_TOTAL);
            Set usageIds = new HashSet(srcBagHelper.size());
            Iterator propIt = srcBagHelper.iterator();
            while (propIt.hasNext())
            {
                Integer usageId = (Integer)propIt.next();
                usageIds.add(usageId);
            }

            // Keyed by ProgID; a later object with the same ProgID replaces the earlier set.
            result.put(obj.getProgID(), usageIds);
        }

        return result;
    }

    /**
     * Create actionNameToIdMap and actionTypeToIdsMap.
     * 
     * @param infoStore
     * @throws SDKException 
     */
    private void createActionNameToMapping(IInfoStore infoStore) throws SDKException
    {
        if (infoStore == null)
        {
            throw new NullPointerException("infoStore is null");
        }

        IInfoObjects objs = infoStore.query(CREATE_ACTION_NAME_TO_QUERY);
        if (objs == null)
        {
            actionNameToIdMap = Collections.EMPTY_MAP;
            actionTypeToIdsMap = Collections.EMPTY_MAP;
            return;
        }

        actionNameToIdMap = new HashMap(objs.size());
        actionTypeToIdsMap = new HashMap();

        Iterator it = objs.iterator();
        while (it.hasNext())
        {
            // The query only selects ClientAction and ClientActionSet kinds, and each is cast to
            // AbstractClientActionCore.
            AbstractClientActionCore obj = (AbstractClientActionCore)it.next();

            // first fill out the actionNameToIdMap
            Integer id = new Integer(obj.getID());
            String name = obj.getTitle();

            // Duplicate action names: the last id read wins.
            actionNameToIdMap.put(name, id);

            // now fill out the type maps.
            String type = obj.getType();

            // Actions without a type appear only in the name map.
            if (type != null)
            {
                Set set = (Set)actionTypeToIdsMap.get(type);
                if (set == null)
                    set = new HashSet();
                // The set is stored before the id is added, so a newly created set still receives
                // its first id.
                actionTypeToIdsMap.put(type, set);
                set.add(id);
            }
        }

        actionNameToIdMap = Collections.unmodifiableMap(actionNameToIdMap);
        actionTypeToIdsMap = Collections.unmodifiableMap(actionTypeToIdsMap);
    }

    /**
     * Get comma delimited Integer object ID strings of valid Action indicated by the
     * parameters, i.e. usages, application kinds and container ProgIDs.
     * 
     * @param usages List<ClientActionKind> may be null
     * @param applicationKind may be null
     * @param containerProgId may be null
     * 
     * @return comma delimited Integer object ID strings, null if no action
     *          matches, or empty string ("") if no usage or application filter applies.
     */
    public String getActionIdsString(List usages, String applicationKind, String containerProgId)
    {
        // Result is "" when no usage list is given and no application filter applies, because
        // actionIds stays null. It is null when filters leave no ids (also for an application
        // kind with no actions), and otherwise a comma list.
        boolean useApp = null != applicationKind && applicationKind.length() > 0;
        boolean useContainer = null != containerProgId && containerProgId.length() > 0;

        Set actionIds = null;
        Set actionKindUsageActionIds = null;
        // The container filter is applied only when usages are given. Without usages it is
        // ignored.
        if (usages != null && usages.size() > 0)
        {
            Set tempActionIds = new HashSet();
            Set wildCardActionIds = new HashSet();
            List usageStrings = new ArrayList(usages.size());
            List actionKindUsages = new ArrayList(usages.size());

            // Plain usage strings go to usageStrings. Named actions and action types add their ids
            // to tempActionIds and their usages to actionKindUsages. Ids whose usage is a query
            // wildcard are also put into wildCardActionIds.
            populateUsageListAndActionList(usages, usageStrings, actionKindUsages,
                tempActionIds, wildCardActionIds);
            Set usageIds = getUsageIds(usageStrings);
            Set actionKindUsageIds = getUsageIds(actionKindUsages);

            if (useContainer)
            {
                // getReducedUsageIds narrows the passed set in place, or returns a fresh empty set
                // when the container is unknown.
                usageIds = getReducedUsageIds(usageIds, containerProgId);
                actionKindUsageIds = getReducedUsageIds(actionKindUsageIds, containerProgId);
            }

            actionIds = getActionIds(usageIds);
            actionKindUsageActionIds = getActionIds(actionKindUsageIds);

            // remove from tempActionIds those non-wildcard action kinds that are not in the usages as well
            if (useContainer && tempActionIds.size() > 0)
            {
                // Example: tempActionIds {5,7} and actionKindUsageActionIds {7,9} leave {7}. If 5
                // is a wildcard id it is still added back through wildCardActionIds.
                tempActionIds.retainAll(actionKindUsageActionIds);
            }
            actionIds.addAll(wildCardActionIds); // first add wildcard ones
            actionIds.addAll(tempActionIds); // then add action kinds
        }

        // filter by application
        if (useApp)
        {
            if (actionIds != null)
            {
                // Narrows in place. With usages given, an unknown application kind empties the
                // set, so the result is null.
                reduceActionIds(actionIds, applicationKind);
            }
            else
            {
                // This is the set stored in applicationToActionMap itself. It must only be read
                // from here on, since changing it would alter the shared grouping.
                actionIds = (Set)applicationToActionMap.get(applicationKind);
                if (actionIds == null)
                    actionIds = Collections.EMPTY_SET;
            }
        }

        return getActionIdsString(actionIds);
    }

    private void populateUsageListAndActionList(List originalList, 
                                                List usages,
                                                List actionKindUsages,
                                                Set actionIds, 
                                                Set wildCardActionIds)
    {
        if (originalList == null || originalList.size() == 0)
            return;

        Iterator it = originalList.iterator();
        while (it.hasNext())
        {
            ClientActionKind kind = (ClientActionKind)it.next();

            // a named action: add its id and record its usage
            if (kind.getKind() == ClientActionKind.ACTIONNAME_KIND)
            {
                // kind.getId() is looked up as an action name. An unknown name adds no id, but its
                // usage is still recorded.
                Integer id = (Integer)actionNameToIdMap.get(kind.getId());
                if (id != null)
                {
                    actionIds.add(id);
                    if (isWildCardAction(kind))
                        wildCardActionIds.add(id);
                }
                actionKindUsages.add(kind.getUsage());
            }

            // an action type: add all ids of that type and record its usage
            else if (kind.getKind() == ClientActionKind.ACTIONTYPE_KIND)
            {
                // kind.getId() is looked up as an action type. An unknown type adds no ids, but
                // its usage is still recorded.
                Set ids = (Set)actionTypeToIdsMap.get(kind.getId());
                if (ids != null)
                {
                    actionIds.addAll(ids);
                    if (isWildCardAction(kind))
                        wildCardActionIds.addAll(ids);
                }
                actionKindUsages.add(kind.getUsage());
            }

            // otherwise, add it to usages
            else
                usages.add(kind.getUsage());
        }
    }

    /**
     * A wild card action is an action kind whose usage is query: object,
     * general or new query
     * 
     * @param kind
     * @return true if the given action kind is wild carded. False otherwise
     */
    private static boolean isWildCardAction(ClientActionKind kind)
    {
        // Exact, case-sensitive comparison against the three query usages.
        String usage = kind.getUsage();
        
        if (usage == null)
            return false;
        return usage.equals("OBJ.QUERY") 
            || usage.equals("GEN.QUERY")
            || usage.equals("NEW.QUERY");
    }

    /**
     * Converts the given set of action ids to a comma delimited string of 
     * Integer object IDs. 
     * 
     * @param actionIds
     * @return String of Integer object IDs separated by ',' or null if 
     *          actionIds has no members, or "" if actionIds is null.
     */
    private String getActionIdsString(Set actionIds)
    {
        // The order of ids follows HashSet iteration. For example {3,12} gives "3,12" or "12,3".
        if (actionIds == null)
        {
            return "";
        }

        if (actionIds.size() == 0)
        {
            return null;
        }

        StringBuffer buffer = new StringBuffer();

        Iterator it = actionIds.iterator();
        while (it.hasNext())
        {
            Integer id = (Integer)it.next();
            buffer.append(',').append(id.intValue());
        }

        // delete the leading comma
        if (buffer.length() > 0)
            buffer.delete (0, 1);

        return buffer.toString();
    }

    /**
     * Remove the action ids from actionIds set that are not in 
     * applicationToActionMap map.
     * 
     * @param actionIds
     * @param applicationKind
     */
    private void reduceActionIds(Set actionIds, String applicationKind)
    {
        Set actions = (Set)applicationToActionMap.get(applicationKind);
        // An application kind with no entry removes every id.
        if (actions == null)
        {
            actionIds.clear();
            return;
        }

        actionIds.retainAll(actions);
    }

    /**
     * Get all the actions for the given usage ids ( java.util.Set having 
     * java.lang.Integer objects ).
     * 
     * @param usageIds
     * @return a java.util.Set holding Integer action IDs
     */
    private Set getActionIds(Set usageIds)
    {
        Set result = new HashSet();

        Iterator it = usageIds.iterator();
        while (it.hasNext())
        {
            Integer id = (Integer)it.next();
            // Usage ids with no mapped actions contribute nothing.
            Set actionIds = (Set)usageToActionMap.get(id);
            if (actionIds != null)
                result.addAll(actionIds);
        }

        return result;
    }

    /**
     * Get all usage ids that match the given usage string.
     * 
     * @param usage may be ending with % as wild card character
     * @return a java.util.Set holding Integer usage IDs
     */
    private Set getUsageIds(String usage)
    {
        Set result = new HashSet();

        Set entrySet = usageNameToIdMap.entrySet();
        Iterator it = entrySet.iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            String key = (String)entry.getKey();
            if (matchUsage(key, usage))
            {
                result.add(entry.getValue());
            }
        }

        return result;
    }

    /**
     * Get the usage ids for given usage strings. The usage strings could
     * end with % as wild card characters
     * 
     * @param usages 
     * @return Set ( java.util.Set ) with Integer objects
     */
    private Set getUsageIds(List usages)
    {
        // Elements must be non-null Strings. Names without a trailing % need an exact,
        // case-sensitive key match.
        List wildCardUsages = new ArrayList(usages.size());
        Set result = new HashSet();

        Iterator it = usages.iterator();
        while (it.hasNext())
        {
            String usage = (String)it.next();
            if (usage.endsWith("%"))
            {
                wildCardUsages.add(usage);
            }
            else
            {
                Object obj = usageNameToIdMap.get(usage);
                if (obj != null)
                    result.add(obj);
            }
        }

        // handle wildcard usages. Need to handle them one at a time
        it = wildCardUsages.iterator();
        while (it.hasNext())
        {
            String usage = (String)it.next();
            result.addAll(getUsageIds(usage));
        }

        return result;
    }

    /** 
     * get the intersection of usageIds and the container usages
     * @param ids must be java.lang.Integer objects
     * @param containerProgId
     * @return a Set (java.util.Set as input)
     */ 
    private Set getReducedUsageIds(Set ids, String containerProgId)
    {
        // When the container is known, the caller's set is changed in place and also returned.
        // Callers must use the return value.
        Set usages = (Set)containerToUsageMap.get(containerProgId);
        if (usages == null)
        {
            return new HashSet();
        }

        ids.retainAll(usages);

        return ids;
    }

    /**
     * check if the given usage matches the pattern, which accepts % as the wild card
     * character.
     * 
     * @param usage
     * @param pattern
     * 
     * @return true if they match. False otherwise
     */
    private boolean matchUsage(String usage, String pattern)
    {
        // Only a trailing % is a wildcard, and the prefix match is case-sensitive. For example
        // "OBJ.%" matches "OBJ.QUERY", and a lone "%" matches every usage. Without % the names are
        // compared ignoring case.
        if (pattern.endsWith("%"))
        {
            return usage.startsWith(pattern.substring(0, pattern.length() - 1));
        }
        return usage.equalsIgnoreCase(pattern);
    } 
}
