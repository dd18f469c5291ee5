package com.torvevia.webutil.jsf.model;

import com.torvevia.webutil.Encoder;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This bean is used to select security principals (users and/or groups)
 * It enables the administrator to:
 * <ul>
 * <li>add principals to a list</li>
 * <li>remove principals from a list</li>
 * <li>search among both principals and groups</li>
 * <li>search among principals</li>
 * <li>search among groups</li>
 * </ul>
 *
 * Configuration of this bean is performed with the following steps:
 * <ol>
 * <li>create the bean</li>
 * <li>
 * Optional: Instruct the bean to Not use all three categories (Principals, Groups, and Principals and Groups).
 * You may want to do that if you only plan on having one self-contained category.
 * If you do, make sure to also specify the default category.
 * <pre>
 * {@code
 * Collection categories  = ???;
 * int defaultCategory  = ???;
 * bean.initAllCategories(categories, defaultCategory);
 * }
 * </pre>
 * </li>
 * <li>
 * Optional: specify the principals that are already selected when you first
 * enter the screen.
 * <pre>
 * {@code
 * List<Integer>userIdList  = new ArrayList<Integer>();
 * userIdList.add(new Integer(44));
 * userIdList.add(new Integer(9));
 * bean.initSelectedPrincipals(userIdList);
 * }
 * </pre>
 * </li>
 * <li>
 * Optional: if some principals must never be displayed by the bean, pass
 * their ids to <code>initExcludedAvailablePrincipals</code>.
 * </li>
 * <li>
 * Initialize the bean in a session-independent manner.
 * Pass in as parameters the IInfoStore and Locale to use to serve the client. <br/>
 * This serves two purposes: <br/>
 * a) the bean doesn't have to be bound to a specific session  <br/>
 * b) it provides one more level of security: the information in the bean
 * will only be as secured as the security connection
 * <pre>
 * {@code
 * Locale locale  = request.getLocale();
 * bean.initVolatile(locale, iStore);
 * }
 * </pre>
 * </li>
 * <li>
 * Then, initialize the bean. This should correspond to:
 * <ul>
 * <li>first action of the GET action sequence</li>
 * <li>last action of the POST action sequence</li>
 * </ul>
 * <pre>
 * {@code
 * bean.init();
 * }
 * </pre>
 * </li>
 * </ol>
 */
public class PrincipalSelectionListBean extends InfoStoreSelectionListBean implements Serializable
{
    // ============================================================ 
    // Static Members
    // ============================================================
    /**
     * Selection categories: enumerated type.
     * <ul>
     * <li> User Groups
     * <li> Users
     * <li> All
     * </ul>
     * They are flags and can be combined with a bitwise OR (+)
     */
    public static final int CAT_GROUPS = 1;
    /**
     * CAT_ALL is 3, the bitwise OR of 1 and 2. The switches below compare whole masks with ==, so
     * only the exact values 1, 2 and 3 are recognized.
     */
    public static final int CAT_USERS = 2;
    public static final int CAT_ALL = CAT_GROUPS + CAT_USERS;

    /**
     * Unmodifiable, so the default that m_allCategories shares cannot be changed through it. When
     * initAllCategories is never called, getAllCategories lists the categories in this order: All,
     * Groups, Users.
     */
    protected static final Collection ALL_SUPPORTED_CATEGORY_MASKS;

    static
    {
        ArrayList tList = new ArrayList();
        tList.add(new Integer(CAT_ALL));
        tList.add(new Integer(CAT_GROUPS));
        tList.add(new Integer(CAT_USERS));
        ALL_SUPPORTED_CATEGORY_MASKS = Collections.unmodifiableList(tList);    
    }
    
    /*
     * Constants that represent fixed Query clauses
     */
    private static final String DEFAULT_QUERY_TABLE = "CI_SYSTEMOBJECTS";
    private static final List LIST_ORDER_BY;
    static
    {
        // A single ascending sort on SI_NAME. It is shared by every instance and is read-only.
        ArrayList<InfoStoreSelectionListBean.OrderByClause> pList = new ArrayList<InfoStoreSelectionListBean.OrderByClause>();
        pList.add(new InfoStoreSelectionListBean.OrderByClause(
                "SI_NAME", true));
        LIST_ORDER_BY = Collections.unmodifiableList(pList);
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

    /**
     * Categories that are be available for this user (among the three-element
     * list of categories) 
     */
    protected Collection m_allCategories = ALL_SUPPORTED_CATEGORY_MASKS;

    /**
     * Default category in case none is specified. Possible values: <CODE>PrincipalSelectionListBean.CAT_GROUPS, PrincipalSelectionListBean.CAT_USERS,
     *  PrincipalSelectionListBean.CAT_ALL</CODE>
     */
    protected int m_defaultCategoryMask = CAT_ALL;

    //
    // Initialization Methods
    //

    /**
     * Initializes the categories that will be available in the enhanced search.
     *
     * @param categoryMasks add the available category in the category list (found in <CODE>getAllCategories()</CODE>). Possible values:
     *                      <CODE>PrincipalSelectionListBean.CAT_GROUPS, PrincipalSelectionListBean.CAT_USERS,
     *                      PrincipalSelectionListBean.CAT_ALL</CODE>
     * @param defaultCategoryMask indicate which category will currently be displayed. The category has to already be part of the list specified by the
     * parameter <CODE>categoryMasks</CODE>. See the possible values in <CODE>categoryMasks</CODE>.
     * @throws IllegalArgumentException thrown if some values specified are invalid or do not conform to the invariants above.
     */
    public void initAllCategories(Collection categoryMasks, int defaultCategoryMask)
    {
        // Check the parameters
        if (null != categoryMasks && categoryMasks.size() > 0)
        {
            // Check that the default category is in the set of supported categories
            if (categoryMasks.contains(new Integer(defaultCategoryMask)) == false)
            {
                // The default mask is boxed before the lookup, so the caller's collection must
                // hold Integer objects. Other number types never match.
                throw new IllegalArgumentException();
            }
            // Check that all categories are supported
            else
            {
                Iterator iter = categoryMasks.iterator();
                while (iter.hasNext())
                {
                    // Unknown masks are rejected here, so getAllCategories and getQueryConstraint
                    // do not reach their default branches for stored categories.
                    if (ALL_SUPPORTED_CATEGORY_MASKS.contains(iter.next()) == false)
                    {
                        throw new IllegalArgumentException();
                    }
                } 
            } 
        } 
        
        // A null or empty collection skips every check above, so the default mask is stored
        // without being verified. getAllCategories then returns null or an empty list.
        m_allCategories = categoryMasks;
        m_defaultCategoryMask = defaultCategoryMask;
    }

    /**
     * Initializes the bean, itself. This method must be called after the optional <CODE>initAllCategories</CODE> call, but no other initialization method
     * must be called.
     */
    public void init()
    {
        super.init();
    }

    /**
     * Stores the volatile, session-dependent information.
     *
     * @param locale locale to be used to serve the client
     * @param iStore iStore to be used to serve the client
     */
    public void initVolatile(Locale locale, IInfoStore iStore)
    {
        // m_iStore is transient and comes back null after deserialization, so this must be called
        // again before any query.
        m_iStore = iStore;
        m_locale = locale;
    }

    //
    // Optional initialization methods.
    //

    /**
     * Initializes the list of Ids of security principals (user and group) that are already selected.
     *
     * @param ids list of security principals already selected when this bean is initialized. The list must contain exactly objects of the <CODE>Integer</CODE> type.
     * @throws SDKException raised when a problem occurs while communicating with the CMS.
     */
    public void initSelectedPrincipals(Collection ids) throws SDKException
    {
        initSelectedObjects(DEFAULT_QUERY_TABLE, ids);
    }

    /**
     * Initializes the list of security principal (user and group) IDs that should not be visible in the "Available" part (left part).
     *
     * @param ids list of Ids of security principals that should never be visible in the available principals list (even as a search result). The list must contain exactly objects of the
     * <CODE>Integer</CODE> type.
     */
    public void initExcludedAvailablePrincipals(Collection ids)
    {
        initExcludedAvailableObjects(ids);
    }

    //
    // Methods that override the base class.
    //

    public List getAllCategories()
    {
        Collection initialAllCategories = getInitialAllCategories();
        if (null == initialAllCategories)
        {
            // Null categories are passed on as null, not as an empty list.
            return null;
        }
        
        // ResourceBundle.getBundle throws NullPointerException on a null locale, so initVolatile
        // must run before this method.
        ResourceBundle bundle = ResourceBundle.getBundle("com.torvevia.webutil.jsf.Strings", getLocale());
        ArrayList resultAllCategories = new ArrayList(initialAllCategories.size());
        int curMask;
        String labelKey;
        Iterator iter = initialAllCategories.iterator();
        while (iter.hasNext())
        {
            // Each element must be an Integer; anything else fails here with ClassCastException.
            curMask = ((Integer) iter.next()).intValue();
            switch (curMask)
            {
            case CAT_GROUPS:
                labelKey = "LabelUserGroups";
                break;
            case CAT_USERS:
                labelKey = "LabelUsers";
                break;
            case CAT_ALL:
                labelKey = "LabelAll";
                break;
            default:
                throw new IllegalArgumentException();
            }
            resultAllCategories.add(new AbstractSelectionListBean.CategoryItem(curMask, bundle.getString(labelKey)));
        }
        return resultAllCategories;
    }

    /**
     * Gets the collection of categories that will be available in the enhanced search. See the list of possible values in AllCategories(). It can be <CODE>null</CODE>.
     */
    protected Collection getInitialAllCategories()
    {
        return m_allCategories;
    }

    public int getDefaultCategoryMask()
    {
        return m_defaultCategoryMask;
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getInfoStore()
     */
    protected IInfoStore getInfoStore()
    {
        return m_iStore;
    }

    protected Locale getLocale()
    {
        return m_locale;
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getQueryProperties(int)
     */
    protected String getQueryProperties(int categoryMask)
    {
    	// SI_KIND is requested because getObjectCategory reads getKind on each returned object.
    	return "SI_KIND";
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getQueryTables(int)
     */
    protected String getQueryTables(int categoryMask)
    {
    	return DEFAULT_QUERY_TABLE;
    }
    
    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getQueryConstraint(int)
     */
    protected String getQueryConstraint(int categoryMask)
    {
        // Each of the three supported masks maps to its own SI_KIND filter. The kinds named here
        // must stay in step with the ones getObjectCategory accepts.
        switch (categoryMask)
        {
        case CAT_GROUPS:
            return "SI_KIND='UserGroup'";
        case CAT_USERS:
            return "SI_KIND='User'";
        case CAT_ALL:
            return "SI_KIND='UserGroup' or SI_KIND='User'";
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Gets the query part as specified by the user. Returns something like: "SI_NAME LIKE '%term%'" (note that the apostrophes belong to query language).
     *
     * @param searchTerm term that the user specified in the enhanced search (and that must be appended to the query).
     * @return Partial caller-specified search-query clause.
     */
    protected String getQuerySearchConstraint(int categoryMask, String searchTerm)
    {
       
        // The user's term passes through Encoder.encodeQueryWildcards before it is wrapped in % on
        // both sides, so it can match anywhere in SI_NAME.
        return "SI_NAME LIKE '%" + Encoder.encodeQueryWildcards(searchTerm) + "%'";
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getObjectCategory(com.crystaldecisions.sdk.occa.infostore.IInfoObject)
     */
    protected int getObjectCategory(IInfoObject infoObj) throws SDKException
    {
        // Only the two kinds the query constraint admits are mapped. Any other kind throws
        // IllegalArgumentException.
        String kind = infoObj.getKind();
        if ("User".equals(kind))
        {
            return CAT_USERS;
        }
        if ("UserGroup".equals(kind))
        {
            return CAT_GROUPS;
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getQueryOrderBy(int)
     */
    protected List getQueryOrderBy(int categoryMask)
    {
        return LIST_ORDER_BY;
    }
    
    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getNumberOfObjectPerPage()
     */
    protected int getNumberOfObjectPerPage()
    {
        // Page size handed to the base class; the same value is used for every category.
        return 1000;
    }

    /* (non-Javadoc)
     * @see com.torvevia.webutil.jsf.model.InfoStoreSelectionListBean#getNumberOfPagePerIndex()
     */
    protected int getNumberOfPagePerIndex()
    {
        return 0;   // No indices for us
    }
}
