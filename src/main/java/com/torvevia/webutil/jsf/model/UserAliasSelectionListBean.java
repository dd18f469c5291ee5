package com.torvevia.webutil.jsf.model;

import com.torvevia.webutil.Encoder;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;
import com.crystaldecisions.sdk.plugin.desktop.user.IUserAlias;
import com.crystaldecisions.sdk.plugin.desktop.user.IUserAliases;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This bean is used to select the aliases of a list of users.
 */
public class UserAliasSelectionListBean extends InfoStoreSelectionListBean implements Serializable
{
    /**
     * The only category. Every object maps to it, and getAllCategories offers no choice.
     */
    public final static int CAT_USER_ALIAS = 1;
    private final static List LIST_ALL_CATEGORIES = Collections.EMPTY_LIST;
    
    /*
     * Constants that represent fixed Query clauses
     */
    private static final List LIST_ORDER_BY;
    static
    {
        ArrayList<InfoStoreSelectionListBean.OrderByClause> tList = new ArrayList<InfoStoreSelectionListBean.OrderByClause>();
        tList.add(new InfoStoreSelectionListBean.OrderByClause(
                "SI_NAME", true));
        LIST_ORDER_BY = Collections.unmodifiableList(tList);    
    }
    
    // ============================================================ 
    // Own Members
    // ============================================================

    /**
     * IInfoStore object, provided by an external caller, to be used to serve the client.
     */
    protected transient IInfoStore m_iStore = null;

    /**
     * Locale to be used to serve this client
     */
    protected Locale m_locale = null;

    //
    // Initialization Methods
    //
    
    
    /**
     * Initializes the bean, itself. This method must be called after all initialization methods are called.
     */
    public final void init()
    {
        super.init();
    }

    /**
     * Stores the volatile, session-dependent information.
     *
     * @param locale locale to be used to serve the client
     * @param iStore iStore to be used to serve the client
     */
    public final void initVolatile(Locale locale, IInfoStore iStore)
    {
        m_iStore = iStore;
        m_locale = locale;
    }

    //
    // Optional init methods
    //

    /**
     * Initializes the list of user IDs that should not be visible in the "Available" part (left part).
     *
     * @param ids list of Ids of users that should never be visible in the available users list (even as a search result). The list must contain exactly objects of the <CODE>Integer</CODE>
     * type.
     */
    public final void initExcludedAvailableUsers(Collection ids)
    {
        initExcludedAvailableObjects(ids);
    }

    //
    // Methods that override the base class.
    //
    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.AbstractSelectionListBean#getLocale()
     */
    protected final Locale getLocale()
    {
        return m_locale;
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getInfoStore()
     */
    protected final IInfoStore getInfoStore()
    {
        return m_iStore;
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getQueryProperties(int)
     */
    protected final String getQueryProperties(int categoryMask)
    {
        // SI_ALIASES is fetched because createObjectItemsFromUser reads user.getAliases().
        return "SI_NAME, SI_ALIASES";
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getQueryTables(int)
     */
    protected final String getQueryTables(int categoryMask)
    {
    	return "CI_SYSTEMOBJECTS";
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getQueryConstraint(int)
     */
    protected final String getQueryConstraint(int categoryMask)
    {
        return "SI_KIND='User'";
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getQuerySearchConstraint(int, java.lang.String)
     */
    protected final String getQuerySearchConstraint(int categoryMask,
                                                    String searchTerm)
    {
        return "SI_NAME LIKE '%" + Encoder.encodeQueryWildcards(searchTerm) + "%'";
    }


    protected final int getObjectCategory(IInfoObject infoObj)
        throws SDKException
    {
        // Every result is a user, and every item built from it is an alias, so the category never
        // varies.
        return CAT_USER_ALIAS;
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getQueryOrderBy(int)
     */
    protected final List getQueryOrderBy(int categoryMask)
    {
        return LIST_ORDER_BY;
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getNumberOfObjectPerPage()
     */
    protected final int getNumberOfObjectPerPage()
    {
        return 1000;
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getNumberOfPagePerIndex()
     */
    protected final int getNumberOfPagePerIndex()
    {
        return 0;   // No indices for us
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.AbstractSelectionListBean#getAllCategories()
     */
    public final List getAllCategories()
    {
        return LIST_ALL_CATEGORIES;
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.AbstractSelectionListBean#getDefaultCategoryMask()
     */
    public final int getDefaultCategoryMask()
    {
        return CAT_USER_ALIAS;
    }

    /**
     * Creates the list of <CODE>ObjectItem</CODE>s corresponding to the <CODE>infoObj</CODE>, leaving out the aliases that are already selected.
     */
    protected final List createMultipleObjectItems(IInfoObject infoObj, Map selectedIdToObjectItemMap)
        throws SDKException
    {
        // The query constraint admits only SI_KIND='User', so query results can be cast to IUser.
        IUser user = (IUser) infoObj;
        
        Set selectedAliasSet;
        // A null map means no alias of any user is selected yet.
        if (null == selectedIdToObjectItemMap)
        {
            selectedAliasSet = Collections.EMPTY_SET; 
        }
        else
        {
            // The map is keyed by the boxed user ID. Its value is the list of items already
            // selected for that user, one per alias, each carrying the alias name as its sub-id.
            List selectedAliases = (List)selectedIdToObjectItemMap.get(new Integer(user.getID()));
            if (null == selectedAliases)
            {
                selectedAliasSet = Collections.EMPTY_SET; 
            }
            else
            {
                selectedAliasSet = new HashSet(selectedAliases.size());
                Iterator iter = selectedAliases.iterator();
                while (iter.hasNext())
                {
                    selectedAliasSet.add(((ISelectionListBean.IObjectItem) iter.next()).getSubId());
                }
            }
        }
        
        // Returns an empty list when every alias of the user is already selected.
        return createObjectItemsFromUser(user, selectedAliasSet);
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getQueryConstraintFromSelectedObjects(java.util.List)
     */
    protected final String getQueryConstraintFromSelectedObjects(List selectedObjects)
    {
        return null;
    }


    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#shouldGenerateSelectedIdToObjectItemMap()
     */
    protected final boolean shouldGenerateSelectedIdToObjectItemMap()
    {
        // createMultipleObjectItems reads this map to leave out aliases that are already selected.
        return true;
    }

    /**
     * Creates the list of <CODE>ObjectItem</CODE> using a user.
     */
    protected List createObjectItemsFromUser(IUser user, Set selectedAliases)
    {
        IUserAliases aliases = user.getAliases();
        ArrayList result = new ArrayList(aliases.size());
        
        Iterator iter = aliases.iterator();
        while (iter.hasNext())
        {
            String aliasName = ((IUserAlias) iter.next()).getName();
            // Aliases are matched by exact name against the selected sub-ids.
            if (!selectedAliases.contains(aliasName))
            {
                // A user titled "u1" with alias "a1" is shown as "(u1) a1".
                String text = "(" + user.getTitle() + ") " + aliasName;
                // All items from one user share the user's ID and this category. Only the sub-id,
                // the alias name, tells them apart.
                AbstractSelectionListBean.ObjectItem newObjectItem = new AbstractSelectionListBean.ObjectItem(CAT_USER_ALIAS, user.getID(), text);
                newObjectItem.setSubId(aliasName);
                result.add(newObjectItem);
            }
        }
        return result;
    }
}
