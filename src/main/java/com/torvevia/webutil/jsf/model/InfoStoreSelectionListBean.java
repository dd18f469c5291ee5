package com.torvevia.webutil.jsf.model;

import com.torvevia.webutil.Encoder;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.properties.IProperties;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public abstract class InfoStoreSelectionListBean extends AbstractSelectionListBean implements Serializable
{


	  protected static class OrderByClause implements Serializable
	  {
	    protected String m_property;
	    protected boolean m_ascending;

	    public OrderByClause(String property, boolean ascending)
	    {
	      m_property = property;
	      m_ascending = ascending;
	    }

	    public String getProperty()
	    {
	      return m_property;
	    }

	    public boolean isAscending()
	    {
	      return m_ascending;
	    }
	  }

	  /**
	   * Core query parameters.
	   */
	  private static class CoreQueryParameters implements Serializable
	  {
	    protected String m_properties;
	    protected String m_table;
	    protected String m_where;
	    protected List m_orderBy;
	    protected int m_numObjectsToQuery;
	    protected boolean m_useResultSizeToAllocate;

	    public CoreQueryParameters(String properties, String table, String where, List orderBy,
	        int numObjectsToQuery, boolean useResultSizeToAllocate)
	    {
	      m_properties = properties;
	      m_table = table;
	      m_where = where;
	      m_orderBy = orderBy;
	      m_numObjectsToQuery = numObjectsToQuery;
	      m_useResultSizeToAllocate = useResultSizeToAllocate;
	    }

	    public int getNumObjectsToQuery()
	    {
	      return m_numObjectsToQuery;
	    }

	    public List getOrderBy()
	    {
	      return m_orderBy;
	    }

	    public String getProperties()
	    {
	      return m_properties;
	    }

	    public String getTable()
	    {
	      return m_table;
	    }

	    public boolean isUseResultSizeToAllocate()
	    {
	      return m_useResultSizeToAllocate;
	    }

	    public String getWhere()
	    {
	      return m_where;
	    }
	  }

	  /**
	   * Paging parameters.
	   */
	  private static class PagingParameters implements Serializable
	  {
	    protected PagingOperation m_pagingOp;
	    protected ISinglePage m_page;
	    protected int m_pageNumber;

	    public PagingParameters(PagingOperation pagingOp, ISinglePage page, int pageNumber)
	    {
	      m_pagingOp = pagingOp;
	      m_page = page;
	      m_pageNumber = pageNumber;
	    }

	    public ISinglePage getPage()
	    {
	      return m_page;
	    }

	    public int getPageNumber()
	    {
	      return m_pageNumber;
	    }

	    public PagingOperation getPagingOp()
	    {
	      return m_pagingOp;
	    }
	  }

	  /**
	   * Detailed query result.
	   */
	  private static class QueryResult implements Serializable
	  {
	    protected ArrayList m_result;
	    protected int m_size;
	    protected Boolean m_hasPrevious;
	    protected Boolean m_hasNext;
	    protected IInfoObject m_firstObject;
	    protected IInfoObject m_lastObject;

	    public QueryResult(ArrayList result, int size, Boolean hasPrevious, Boolean hasNext,
	        IInfoObject firstObject, IInfoObject lastObject)
	    {
	      m_result = result;
	      m_size = size;
	      m_hasPrevious = hasPrevious;
	      m_hasNext = hasNext;
	      m_firstObject = firstObject;
	      m_lastObject = lastObject;
	    }

	    public ArrayList getResult()
	    {
	      return m_result;
	    }

	    public int getSize()
	    {
	      return m_size;
	    }

	    public Boolean getHasPrevious()
	    {
	      return m_hasPrevious;
	    }

	    public Boolean getHasNext()
	    {
	      return m_hasNext;
	    }

	    public IInfoObject getFirstObject()
	    {
	      return m_firstObject;
	    }

	    public IInfoObject getLastObject()
	    {
	      return m_lastObject;
	    }
	  }

	  /**
	   * Get the locale.
	   *
	   * @return The locale.
	   */
	  protected abstract Locale getLocale();

	  /**
	   * Get the InfoStore.
	   *
	   * @return The InfoStore.
	   */
	  protected abstract IInfoStore getInfoStore();

	  /**
	   * Get the query properties for a specific category mask.
	   *
	   * @return The query properties for a specific category mask.
	   * @param categoryMask
	   *          The requested category mask.
	   */
	  protected abstract String getQueryProperties(int categoryMask);

	  /**
	   * Get the query object table(s) for a specific category mask.
	   *
	   * @param categoryMask
	   *          The requested category mask.
	   * @return The query object table(s) for a specific category mask.
	   */
	  protected abstract String getQueryTables(int categoryMask);

	  /**
	   * Get the query 'where' clause for a specific category mask.
	   *
	   * @return The query 'where' clause for a specific category mask.
	   * @param categoryMask
	   *          The requested category mask.
	   */
	  protected abstract String getQueryConstraint(int categoryMask);

	  /**
	   * Get the query search term constraint sub-clause for a specific category mask.
	   *
	   * @param categoryMask
	   *          The requested category mask.
	   * @param searchTerm
	   *          The requested search term.
	   * @return The query search term constraint sub-clause for a specific category mask.
	   */
	  protected abstract String getQuerySearchConstraint(int categoryMask, String searchTerm);

	  /**
	   * Get the category of an InfoObject.
	   *
	   * @param object
	   *          The InfoObject.
	   * @return The category of the InfoObject.
	   */
	  protected abstract int getObjectCategory(IInfoObject object) throws SDKException;

	  /**
	   * Get the ordering instructions (basically a list of property to ordering direction pairs) for the results to be
	   * returned by the query. Unless SI_ID already appears in this list, the results are secondarily sorted by SI_ID in
	   * ascending order.
	   *
	   * @return The ordering instructions (basically a list of property to ordering direction pairs) for the results to be
	   *         returned by the query.
	   * @param categoryMask
	   *          The requested category mask.
	   */
	  protected abstract List getQueryOrderBy(int categoryMask);

	  /**
	   * Get the maximum number of objects to be shown on each page.
	   *
	   * @return The maximum number of objects to be shown on each page.
	   */
	  protected abstract int getNumberOfObjectPerPage();

	  /**
	   * Get the maximum number of pages involved in each index.
	   *
	   * @return The maximum number of pages involved in each index.
	   */
	  protected abstract int getNumberOfPagePerIndex();

	  /**
	   * Reset the query results, the selected objects, the excluded available objects and the single selection setting.
	   * <p>
	   * Derived class should always call super.init().
	   */
	  protected void init()
	  {
	    // Subclasses must call this method. It resets the cached query result, so the next read
	    // queries again.
	    clearQueryResult();
	    m_selectedObjects = Collections.EMPTY_LIST;
	    m_selectedIdToObjectItemMap = null;
	    m_excludedAvailableObjects = "";
	    m_singleSelection = false;
	  }

	  /**
	   * Initialize the single selection setting.
	   *
	   * @param singleSelection
	   *          Indicate whether the control will be used to manage a single selection (singleSelection == true) or multiple
	   *          selections (singleSelection == false).
	   */
	  public final void initSingleSelection(boolean singleSelection)
	  {
	    m_singleSelection = singleSelection;
	  }

	  /**
	   * Initialize all the selected objects selected from the objects of the given query object classes. The objects are
	   * read directly from the InfoStore.
	   *
	   * @param tables
	   *          The query object classes of all possible source objects.
	   * @param selectedIDs
	   *          The collection of IDs specifying all the selected objects.
	   */
	  protected final void initSelectedObjects(String tables, Collection selectedIDs) throws SDKException
	  {
	    clearQueryResult();
	    m_selectedIdToObjectItemMap = null;
	    // No query is sent for an empty ID collection.
	    if (selectedIDs.size() == 0)
	    {
	      m_selectedObjects = Collections.EMPTY_LIST;
	      return;
	    }
	    // Execute the select statement for the selected objects
	    StringBuffer query = new StringBuffer();
	    // TOP is set to the number of IDs so that every requested object can be returned in a
	    // single query, ordered by name.
	    query.append("select top ").append(selectedIDs.size());
	    query.append(" ").append(getDefaultQueryProperties());
	    query.append(" from ").append(tables);
	    query.append(" where SI_ID in (").append(stringifyQueryObjectIds(selectedIDs)).append(") order by SI_NAME");
	    IInfoStore iStore = getInfoStore();
	    IInfoObjects infoObjs = iStore.query(query.toString());
	    // Map query result to ObjectItem
	    ArrayList result = new ArrayList(infoObjs.size());
	    for (Iterator iter = infoObjs.iterator(); iter.hasNext();)
	    {
	      IInfoObject infoObj = (IInfoObject) iter.next();
	      // Items are copied out, because createMultipleObjectItems may return a list it reuses.
	      result.addAll(createMultipleObjectItems(infoObj,null));
	    }
	    m_selectedObjects = result;
	  }

	  /**
	   * Initialize the objects that shall be excluded from the available list.
	   *
	   * @param excludedIDs
	   *          The collection of IDs not possible to be available.
	   */
	  protected void initExcludedAvailableObjects(Collection excludedIDs)
	  {
	    m_excludedAvailableObjects = stringifyQueryObjectIds(excludedIDs);
	  }

	  /**
	   * A list of ObjectItem describing all available objects.
	   */
	  private List m_availableObjects = null;

	  /**
	   * A page index describing other pages of objects.
	   */
	  private PageIndex m_pageIndex = null;

	  /**
	   * A list that holds a single object item, to simplify memory management.
	   */
	  private List m_singleObjectItem = null;

	  /**
	   * A list of selected objects.
	   */
	  private List m_selectedObjects = Collections.EMPTY_LIST;

	  /**
	   * The selected ID to object item map. For efficiency reasons, only holds object IDs and the corresponding list of
	   * IObjectItems. Null if selected IDs are not needed in this case (e.g. single selection control). Built lazily.
	   */
	  private Map m_selectedIdToObjectItemMap = null;

	  /**
	   * A string embracing a comma separated query expression list of IDs soley for the purpose of excluding them from the
	   * available list.
	   */
	  private String m_excludedAvailableObjects = "";

	  /**
	   * A flag indicating if we are managing a single selection (true) or multiple selections (false). Default to false, so
	   * that if not overidden, we are managing multiple selections.
	   */
	  private boolean m_singleSelection = false;

	  /**
	   * Get the internal optimized representation of the selected objects.
	   *
	   * @return Internal optimized representation of the selected objects.
	   */
	  private final List getInternalSelectedObjects()
	  {
	    return m_selectedObjects;
	  }

	  /**
	   * Get the map from selected ID to a list of selected object items. For efficiency reasons, only build this when
	   * necessary. Return null if this should not be built.
	   *
	   * @return The map from selected ID to a list of selected object items.
	   */
	  private final Map getSelectedIdToObjectItemMap()
	  {
	    // Returns null for single selection, or unless a subclass opts in. Otherwise the map is
	    // built once from the current selection and cached until the selection is replaced.
	    if (isSingleSelection() || !shouldGenerateSelectedIdToObjectItemMap()) return null;
	    if (null == m_selectedIdToObjectItemMap)
	    {
	      HashMap result = new HashMap();
	      List tLst = getInternalSelectedObjects();
	      for (int i = 0; i < tLst.size(); i++)
	      {
	        IObjectItem curObj = (IObjectItem) tLst.get(i);
	        // The same ID may occur more than once in the selection, so each ID maps to a list of
	        // items.
	        Integer curObjId = new Integer(curObj.getId());
	        List curList = (List) result.get(curObjId);
	        if (null == curList)
	        {
	          curList = new ArrayList();
	          result.put(curObjId, curList);
	        }
	        curList.add(curObj);
	      }
	      m_selectedIdToObjectItemMap = result;
	    }
	    return m_selectedIdToObjectItemMap;
	  }

	  /**
	   * Get query representation of all the available objects that shall be excluded from the result list.
	   *
	   * @return Query representation of all the available objects that shall be excluded from the result list.
	   */
	  private final String getExcludedAvailableIDsString()
	  {
	    return m_excludedAvailableObjects;
	  }

	  /**
	   * Get a boolean value indicating whether we are managing a single selection (true) or multiple selections (false).
	   *
	   * @return A boolean value indicating whether we are managing a single selection (true) or multiple selections (false).
	   */
	  public boolean isSingleSelection()
	  {
	    return m_singleSelection;
	  }

	  /**
	   * Combine two query property strings into one, removing duplications and keep the original ordering.
	   *
	   * @param orgPropsStr
	   *          The original properties.
	   * @param newPropsStr
	   *          The properties to appended, but without duplicating existing properties. This condition is checked case
	   *          insensitively.
	   * @return Resulting query property strings.
	   */
	  private final String addQueryProperties(String orgPropsStr, String newPropsStr)
	  {
	    // A blank original list returns the new properties unchanged. Otherwise only properties
	    // missing from the original are appended, compared case-insensitively after trimming.
	    // Example: "SI_ID, SI_KIND" plus "SI_ID, SI_NAME, SI_USERFULLNAME" gives "SI_ID, SI_KIND,
	    // SI_NAME, SI_USERFULLNAME".
	    if (0 == orgPropsStr.trim().length()) return newPropsStr;
	    StringBuffer result = new StringBuffer(orgPropsStr);
	    // Extract all existing property names
	    String orgProps[] = orgPropsStr.split(",");
	    HashSet orgPropsSet = new HashSet(orgProps.length);
	    for (int i = 0; i < orgProps.length; i++)
	    {
	      String orgProp = orgProps[i];
	      orgPropsSet.add(orgProp.trim().toLowerCase());
	    }

	    String newProps[] = newPropsStr.split(",");
	    for (int j = 0; j < newProps.length; j++)
	    {
	      String newProp = newProps[j];
	      if (!orgPropsSet.contains(newProp.trim().toLowerCase()))
	      {
	        result.append(',').append(newProp);
	      }
	    }
	    return result.toString();
	  }

	  /**
	   * Add bracket to a query sql clause. No spaces are added around the once enclosing string.
	   *
	   * @param clause
	   *          The query clause without a starting and ending bracket.
	   * @return Resulting query clause.
	   */
	  private final String addQueryBracket(String clause)
	  {
	    return new StringBuffer().append("(").append(clause).append(")").toString();
	  }

	  /**
	   * Add a new where sub clause into an existing set of where sub clauses.
	   *
	   * @param where
	   *          The destination StringBuffer.
	   * @param connective
	   *          The connective for the new sub clause.
	   * @param newSubClause
	   *          The new sub clause.
	   */
	  private final void addQueryWhereSubClause(StringBuffer where, String connective, String newSubClause)
	  {
	    // A blank sub-clause is ignored. Otherwise both sides are bracketed so that OR inside
	    // either one cannot bind across the connective. Example: adding "B" then "C" to "A" gives
	    // "((A) and (B)) and (C)".
	    String trimmedNewSubClause = newSubClause.trim();
	    if (trimmedNewSubClause.length() == 0) return;
	    String trimmedWhere = where.toString().trim();
	    where.delete(0, where.length());
	    if (trimmedWhere.length() == 0)
	    {
	      where.append(trimmedNewSubClause);
	    }
	    else
	    {
	      where.append(addQueryBracket(trimmedWhere));
	      where.append(' ').append(connective.trim()).append(' ');
	      where.append(addQueryBracket(trimmedNewSubClause));
	    }
	  }

	  /**
	   * Stringify a collection of query object Ids.
	   *
	   * @param ids
	   *          The collection of query object Ids.
	   * @return The stringified collection of query object Ids.
	   */
	  private final String stringifyQueryObjectIds(Collection ids)
	  {
	    StringBuffer result = new StringBuffer();
	    boolean firstId = true;
	    for (Iterator iter = ids.iterator(); iter.hasNext();)
	    {
	      if (!firstId) result.append(',');
	      firstId = false;
	      result.append(iter.next());
	    }
	    return result.toString();
	  }

	  /**
	   * Get the effective query order-by clauses based on the user specified query order by clauses. The list is copied up
	   * to and including the first SI_ID clause. If there is no SI_ID clause, ascending SI_ID sort is added at the end
	   * of the list.
	   *
	   * @param orderBy
	   *          The user specified order by clause list.
	   * @return A copy of the user specified order by clause list with or without ascending SI_ID sorting clause at the end
	   *         as necessary.
	   */
	  private static final List getEffectiveOrderBy(List orderBy)
	  {
	    // Null check.
	    if (null == orderBy) return null;
	    // Special case: empty order-by.
	    if (orderBy.size() == 0) return new ArrayList(0);
	    // Go through the list to make a copy.
	    // In the mean time, check if SI_ID is already existent in the order by clause list.
	    ArrayList result = new ArrayList(orderBy.size() + 1);
	    // Copying stops at the first SI_ID clause, and any keys after it are dropped. When SI_ID
	    // is absent, ascending SI_ID is appended as a final tie-breaker. Example: [SI_NAME asc]
	    // becomes [SI_NAME asc, SI_ID asc]. An empty list stays empty, and no tie-breaker is added
	    // to it.
	    boolean idClauseEncountered = false;
	    for (int i = 0; i < orderBy.size(); i++)
	    {
	      OrderByClause clause = (OrderByClause) orderBy.get(i);
	      result.add(clause);
	      if (clause.getProperty().equalsIgnoreCase("SI_ID"))
	      {
	        idClauseEncountered = true;
	        break;
	      }
	    }
	    // Complete the list.
	    if (!idClauseEncountered)
	    {
	      result.add(new OrderByClause("SI_ID", true));
	    }
	    result.trimToSize();
	    return result;
	  }

	  /**
	   * Generate order-by query string based on effective order-by list. If reverse, all order are reversed before output.
	   *
	   * @param orderBy
	   *          The effective order-by list.
	   * @param reverse
	   *          If we need to reverse the order first.
	   * @return Ordered by query string (no leading ORDER BY) based on the input order-by list.
	   */
	  private static final String getOrderByString(List orderBy, boolean reverse)
	  {
	    StringBuffer result = new StringBuffer();
	    for (int i = 0; i < orderBy.size(); i++)
	    {
	      OrderByClause clause = (OrderByClause) orderBy.get(i);
	      if (result.length() > 0) result.append(", ");
	      result.append(clause.getProperty());
	      // DESC is written when the requested direction, after any reversal, is descending.
	      // Example: an ascending key with reverse set is written as "SI_ID DESC".
	      if (reverse == clause.isAscending())
	        result.append(" DESC");
	    }
	    return result.toString();
	  }

	  /**
	   * Get the default date formatter for date properties in query constraints. The formatter has UTC time zone and always uses
	   * English in the formatting.
	   *
	   * @return The default date formatter for date properties in query constraints.
	   */
	  private static final DateFormat getQueryDateFormatter()
	  {
	    // The format is fixed to English and UTC, so a date encoded into a page constraint renders
	    // the same way regardless of user locale or server time zone.
	    DateFormat result = new SimpleDateFormat("yyyy MM dd HH mm ss SSS", java.util.Locale.ENGLISH);
	    result.setTimeZone(TimeZone.getTimeZone("UTC"));
	    return result;
	  }

	  /**
	   * Get the query representation of a property of an InfoObject or of a property map.
	   *
	   * @param object
	   *          The InfoObject or property map.
	   * @param property
	   *          The property.
	   * @return Query representation of the property.
	   */
	  private final static String getPropertyQueryValue(Object object, String property)
	  {
	    Object value;
	    if (object instanceof IInfoObject)
	    {
	      value = ((IInfoObject)object).properties().getProperty(property).getValue();
	    }
	    else
		{
			// Plain maps come from decoded page constraints and hold values already in query form.
			// Any other type of object is rejected.
			if (object instanceof Map)
			{
				value = ((Map) object).get(property);
			}
			else
			{
				throw (new IllegalArgumentException());
			}
		}
	    if (value instanceof Date)
	    {
	      // Dates are formatted with the fixed UTC formatter, and all other values use toString.
	      return getQueryDateFormatter().format((Date)value);
	    }
	    else
	    {
	      return value.toString();
	    }
	  }

	  /**
	   * Indicate if method getSelectedIdToObjectItemMap should generate non-null objects.
	   *
	   * @return Always returns false until the derived class overrides.
	   */
	  protected boolean shouldGenerateSelectedIdToObjectItemMap()
	  {
	    return false;
	  }

	  /**
	   * A special version of createObjectItem() to enable the creation of multiple object item from a single object.
	   * This simply calls and returns the result of createObjectItem() in the default implementation. You should only
	   * override this method if you want the generated list to contain something different from the result of
	   * createObjectItem() and you never override createObjectItem(). Even in this case, it is not recommended to
	   * override this method.
	   *
	   * @param infoObj
	   *            The source InfoObject.
	   * @param selectedIdToObjectItemMap
	   *            Map from ObjectID to a list of IObjectItem's, each corresponding to one of the selected objects with
	   *            exactly the same ObjectID. This information is generally needed if multiple instance of the same
	   *            object can appear in the available list after the object is selected <em>and</em> if the item
	   *            description information need to contain certain information derives directly from the selected object.
	   *            Note that if shouldGenerateSelectedIdToObjectItemMap() returns false, this value will be null.
	   * @return List of AbstractSelectionListBean.IObjectItem of the source InfoObject. The list should contain at
	   *         least one object item.
	   * @exception SDKException if any error occurs during the creation of the object item(s).
	   */
	  protected List createMultipleObjectItems(IInfoObject infoObj, Map selectedIdToObjectItemMap) throws SDKException
	  {
	    // The same one-element list is reused on every call, so a caller must copy its contents
	    // before calling again. initSelectedObjects and doLowLevelQuery do this with addAll.
	    if (null == m_singleObjectItem)
	    {
	      m_singleObjectItem = new ArrayList(1);
	      m_singleObjectItem.add(createObjectItem(infoObj));
	    }
	    else
	    {
	      m_singleObjectItem.set(0, createObjectItem(infoObj));
	    }
	    return m_singleObjectItem;
	  }
  
	  /**
	   * Create the object item for a single query object in the object list.
	   *
	   * @param infoObj
	   *          The source query object.
	   * @return The created object item.
	   * @exception SDKException
	   *              if any error occurs during the creation of the item.
	   */
	  protected ObjectItem createObjectItem(IInfoObject infoObj) throws SDKException
	  {
	    StringBuffer completeName = new StringBuffer(infoObj.getTitle());
	    IProperties props = infoObj.properties();
	    String fullName = "";
	    // The label is the title, followed by " - " and the full name when SI_USERFULLNAME is
	    // present and non-empty.
	    if(props.getProperty("SI_USERFULLNAME") != null && !props.getProperty("SI_USERFULLNAME").toString().equals(""))
	    {
	    	fullName = " - " + props.getProperty("SI_USERFULLNAME").toString();
	    }
	    return new ObjectItem(getObjectCategory(infoObj), infoObj.getID(), completeName.append(fullName).toString());
	  }

	  /**
	   * Get a query constraint for excluding a set of IObjectItems.
	   *
	   * @param selectedObjects
	   *          The collection of IObjectItems to be excluded.
	   * @return A constraint query string, or null if the collection is empty.
	   */
	  protected String getQueryConstraintFromSelectedObjects(List selectedObjects)
	  {
	    // Returns null on an empty list, which doQuery turns into "" through trimToEmpty. Example:
	    // items with IDs 3 and 5 give "SI_ID not in (3,5)".
	    if (selectedObjects.size() == 0)
	      return null;
	    StringBuffer result = new StringBuffer("SI_ID not in (");
	    boolean firstItem = true;
	    for (int i = 0; i < selectedObjects.size(); i++)
	    {
	      IObjectItem objectItem = (IObjectItem) selectedObjects.get(i);
	      if (!firstItem) result.append(',');
	      firstItem = false;
	      result.append(objectItem.getId());
	    }
	    result.append(')');
	    return result.toString();
	  }

	  private final static String escape(String original)
	  {
	    // "=" must be replaced first, so the "=" introduced by the later replacements is not
	    // escaped a second time. Example: "a,b" becomes "a=2b" and "x=y" becomes "x=0y".
	    return original.replaceAll("=", "=0").replaceAll("&", "=1").replaceAll(",", "=2");
	  }

	  private final static String unescape(String escaped)
	  {
	    // The replacements run in the reverse order of escape, so "=0" is handled last and cannot
	    // produce a "=" that is then misread as "=1" or "=2".
	    return escaped.replaceAll("=2", ",").replaceAll("=1", "&").replaceAll("=0", "=");
	  }

	  private final static String encodePropertyAndValue(IInfoObject infoObj, String property)
	  {
	    StringBuffer result = new StringBuffer();
	    result.append(escape(property)).append('=').append(
	        escape(getPropertyQueryValue(infoObj, property)));
	    return result.toString();
	  }

	  /**
	   * Encode an InfoObject to a constraint string.
	   *
	   * @param infoObj
	   *          The source InfoObject.
	   * @param orderBy
	   *          The order of the components to write.
	   * @return A string representation of the InfoObject.
	   */
	  private final static String encodeInfoObjectToConstraintString(IInfoObject infoObj, List orderBy)
	  {
	    if (null == infoObj) return null;
	    StringBuffer result = new StringBuffer();
	    for (int i = 0; i < orderBy.size(); i++)
	    {
	      OrderByClause clause = (OrderByClause) orderBy.get(i);
	      if (result.length() > 0) result.append('&');
	      result.append(encodePropertyAndValue(infoObj, clause.getProperty()));
	    }
	    return result.toString();
	  }

	  /**
	   * Decode a constraint string.
	   *
	   * @param constraintString
	   *          A string representation of the InfoObject.
	   * @return A map between the requested properties and their values. Returns null if source is null.
	   */
	  private final static Map decodeConstraintString(String constraintString)
	  {
	    // An empty string yields an empty map, while null stays null.
	    if (null == constraintString) return null;
	    if (constraintString.length() == 0) return new HashMap(0);
	    String splitted[] = constraintString.split("&");
	    HashMap result = new HashMap(splitted.length);
	    for (int i = 0; i < splitted.length; i++)
	    {
	      String token = splitted[i];
	      // Each token is split at its first '=' only, since escaped values hold "=0", "=1" and "=2".
	      String splittedProp[] = token.split("=", 2);
	      result.put(unescape(splittedProp[0]), unescape(splittedProp[1]));
	    }
	    return result;
	  }

	  /**
	   * Create a constraint string from an InfoObject.
	   *
	   * @param infoObj
	   *          The source InfoObject.
	   * @param orderBy
	   *          The order of the components to write.
	   * @return The SinglePage object generated.
	   */
	  private final static SinglePage createConstraint(IInfoObject infoObj, List orderBy)
	  {
	    // Only the start value of the page is used. It carries the encoded sort-key values of the
	    // boundary object, which are later decoded into a Map for getPostObjectConstraint.
	    return new SinglePage(null, encodeInfoObjectToConstraintString(infoObj, orderBy), null);
	  }

	  /**
	   * Retrieve a constraint query string from a PagingParameters object.
	   *
	   * @param pagingParams
	   *          The PagingParameters object.
	   * @return The retrieved constraint query string.
	   */
	  private final static String retrieveConstraintString(PagingParameters pagingParams)
	  {
	    return pagingParams.getPage().getStart();
	  }

	  /**
	   * Get the constraint to exclude all objects up to and including an indicated object.
	   *
	   * @param object
	   *          The indicated object. Can be a map with the same properties as what showing in the ordered list.
	   * @param orderBy
	   *          The effective order-by list.
	   * @param reverse
	   *          Whether the order is reversed.
	   * @return The constraint to exclude all objects up to (and equal to) an indicated object. Note that we need to repeat
	   *         the equality conditions for each subclause as many times as the length of the sort clause, since the
	   *         internal SQL-like DB query does not support <br>
	   *         ([sort_field_1], [sort_field_2], [sort_field_3]) < ('value_1', 'value_2', 'value_3')
	   */
	  private final static String getPostObjectConstraint(Object object, List orderBy,
	      boolean reverse) throws SDKException
	  {
	    StringBuffer result = new StringBuffer();
	    // Store the value of all encountered properties in the orderBy list.
	    HashMap propToValue = new HashMap(orderBy.size());
	    for (int iOuter = 0; iOuter < orderBy.size(); iOuter++)
	    {
	      // Compose the equality portion for the new SQL-like DB subclause, and in the mean time store property values
	      // to use for the subsequent inequality portion.
	      StringBuffer eqSubClauses = new StringBuffer();
	      for (int iInner = 0; iInner < iOuter; iInner++)
	      {
	        String subClauseProp = ((OrderByClause) orderBy.get(iInner)).getProperty();
	        if (eqSubClauses.length() > 0) eqSubClauses.append(" and ");
	        eqSubClauses.append('(').append(subClauseProp).append(" = ");
	        eqSubClauses.append(Encoder.quoteObjectProp((String) propToValue.get(subClauseProp)));
	        eqSubClauses.append(')');
	      }
	      OrderByClause curClause = ((OrderByClause) orderBy.get(iOuter));
	      String curClauseProp = curClause.getProperty();
	      String curClauseValue = getPropertyQueryValue(object, curClauseProp);
	      propToValue.put(curClauseProp, curClauseValue);
	      // Compose the inequality portion for the new SQL-like DB subclause.
	      StringBuffer ineqSubClause = new StringBuffer();
	      ineqSubClause.append(curClauseProp);
	      if (curClause.isAscending())
	      {
	        if (reverse)
	          ineqSubClause.append(" < ");
	        else
	          ineqSubClause.append(" > ");
	      }
	      else
	      {
	        if (reverse)
	          ineqSubClause.append(" > ");
	        else
	          ineqSubClause.append(" < ");
	      }
	      ineqSubClause.append(Encoder.quoteObjectProp(curClauseValue));
	      // Compose the new SQL-like DB subclause
	      StringBuffer newClauseToOrWith = new StringBuffer(eqSubClauses.toString());
	      if (newClauseToOrWith.length() > 0)
	      {
	        newClauseToOrWith.append(" and (").append(ineqSubClause).append(")");
	      }
	      else
	      {
	        newClauseToOrWith.append("(").append(ineqSubClause).append(")");
	      }
	      // "OR" the new subclause into the old query constraint clause.
	      if (result.length() > 0)
	      {
	        result.append(" or (").append(newClauseToOrWith).append(")");
	      }
	      else
	      {
	        result.append(newClauseToOrWith);
	      }
	    }
	    return result.toString();
	  }

	  /**
	   * Trim a string to empty if the trimmed string is empty. This prevents sequence such as "() and"
	   *
	   * @param str
	   *          String to trim to empty if it is empty.
	   */
	  private static final String trimToEmpty(String str)
	  {
	    // Null and whitespace-only strings become "", so no empty sub-clause reaches
	    // addQueryWhereSubClause.
	    if ((null == str) || (str.trim().length() == 0))
	    {
	      return "";
	    }
	    else
	    {
	      return str;
	    }
	  }

	  /**
	   * Do low level queries to fill a query result list with objects until it includes at least one more page of objects
	   * than before, or until no more objects are available.
	   *
	   * @param core
	   *          The core query parameters.
	   * @param inResultList
	   *          The input result list.
	   * @param inConstraintToQueryPast
	   *          The constraint thats marks the end of accumulated list.
	   * @param reverse
	   *          Whether to query in reverse direction, e.g. whether to request more objects <em>before</em>
	   *          constraintToQueryPast.
	   * @return A QueryResult object describing the extended result.
	   */
	  private final QueryResult doLowLevelQueryUntilHasEnough(
	      CoreQueryParameters core,
	      ArrayList inResultList,
	      Object inConstraintToQueryPast, boolean reverse) throws SDKException
	  {
	    ArrayList resultList = inResultList;
	    Object constraintToQueryPast = inConstraintToQueryPast;
	    // Special case: return all the objects.
	    int numObjPerPage = core.getNumObjectsToQuery();
	    // A non-positive page size means all objects are wanted. In that case a single low-level
	    // query is run, and the caller loops on hasNext.
	    if (numObjPerPage <= 0)
	      return doLowLevelQuery(core, resultList, constraintToQueryPast, reverse);
	    // Keep querying until has enough
	    int originalResultSize;
	    if (null == resultList)
	      originalResultSize = 0;
	    else
	      originalResultSize = resultList.size();
	    // The target is one more page beyond what the list already held. Example: with 10 items
	    // already held and 20 per page, querying stops once 30 items are held or the database runs
	    // out.
	    int targetResultSize = originalResultSize + numObjPerPage;
	    QueryResult curResult;
	    for (;;)
	    {
	      // Do query
	      curResult = doLowLevelQuery(core, resultList, constraintToQueryPast, reverse);
	      // Check if has enough
	      resultList = curResult.getResult();
	      if (resultList.size() >= targetResultSize)
	        break;
	      // Determine if we've have more data in the database
	      if (reverse)
	      {
	        // Resume from the boundary object on the side being extended. Each round adds only
	        // objects past it, so no object is fetched twice.
	        if (curResult.getHasPrevious())
	          constraintToQueryPast = curResult.getFirstObject();
	        else
	          break;
	      }
	      else
	      {
	        if (curResult.getHasNext())
	          constraintToQueryPast = curResult.getLastObject();
	        else
	          break;
	      }
	    }
	    // Return all the extended result and hasNext/hasPrevious
	    // related information.
	    return new QueryResult(resultList, resultList.size()
	        - originalResultSize, curResult.getHasPrevious(), curResult.getHasNext(),
	        curResult.getFirstObject(), curResult.getLastObject());
	  }

	  /**
	   * Do a low level query to extend a query result list with more objects.
	   *
	   * @param core
	   *          The core query parameters.
	   * @param resultList
	   *          The input result list.
	   * @param constraintToQueryPast
	   *          The constraint thats marks the end of accumulated list.
	   * @param reverse
	   *          Whether to query in reverse direction, e.g. whether to request more objects <em>before</em>
	   *          constraintToQueryPast.
	   * @return A QueryResult object describing the extended result.
	   */
	  private final QueryResult doLowLevelQuery(CoreQueryParameters core, ArrayList resultList,
	      Object constraintToQueryPast, boolean reverse) throws SDKException
	  {
	    // Compose query
	    StringBuffer query = new StringBuffer();
	    query.append("select ");
	    int numItemsRequested = core.getNumObjectsToQuery();
	    int topN;
	    if (numItemsRequested > 0)
	    {
	      topN = numItemsRequested;
	    }
	    else
	    {
	      // When all objects are requested, each query is capped at QUERY_OBJECT_COUNT_LIMIT. The
	      // caller then repeats the query past the last object while hasNext is true.
	      topN = QUERY_OBJECT_COUNT_LIMIT;
	    }
	    query.append("top ").append(topN).append(" ");
	    query.append(core.getProperties());
	    query.append(" from ").append(core.getTable());
	    String postObjectConstraint;
	    if (constraintToQueryPast == null)
	    {
	      postObjectConstraint = "";
	    }
	    else
	    {
	      postObjectConstraint = getPostObjectConstraint(
	          constraintToQueryPast, core.getOrderBy(), reverse);
	    }
	    StringBuffer where = new StringBuffer(core.getWhere());
	    addQueryWhereSubClause(where, "and", postObjectConstraint);
	    if (where.length() > 0) query.append(" where ").append(where);
	    if ((null != core.getOrderBy()) && (core.getOrderBy().size() > 0))
	    {
	      query.append(" order by ").append(getOrderByString(core.getOrderBy(),reverse));
	    }
	    // Submit query
	    IInfoObjects infoObjs = getInfoStore().query(query.toString());
	    int objsSize = infoObjs.size();
	    // Create a new result list if necessary.
	    if (null == resultList)
	    {
	      // If requested by core parameter, use objsSize to optimize memory use.
	      int expectedResultSize;
	      // When every object is requested, the exact returned count is used as capacity.
	      // Otherwise the server's total match count is used.
	      if (core.isUseResultSizeToAllocate())
	        expectedResultSize = objsSize;
	      else
	        expectedResultSize = infoObjs.getResultSize();
	      resultList = new ArrayList(expectedResultSize);
	    }
	    // Locate boundary objects
	    boolean boundaryResultsObtained = false;
	    IInfoObject firstObject = null;
	    IInfoObject lastObject = null;
	    Boolean hasPrevious = null;
	    Boolean hasNext = null;
	    ArrayList newResultSegment = new ArrayList();
	    for (int i = 0; i < infoObjs.size(); i++)
	    {
	      IInfoObject infoObj = (IInfoObject) infoObjs.get(i);
	      List multiObjItems = createMultipleObjectItems(infoObj, getSelectedIdToObjectItemMap());
	      // In case this is a reverse query, add the object to the list in reverse order.
	      if (reverse)
	      {
	        for (ListIterator revIter = multiObjItems.listIterator(multiObjItems.size()); revIter.hasPrevious();)
	        {
	          newResultSegment.add(revIter.previous());
	        }
	      }
	      else
	      {
	        newResultSegment.addAll(multiObjItems);
	      }
	      // Keep consuming returned objects until the new segment holds a full request. One
	      // InfoObject may yield several items, so the segment can fill before the last returned
	      // object.
	      if (newResultSegment.size() < numItemsRequested) continue;
	      // Ensure this is not the last item.
	      if (i < infoObjs.size() - 1)
	      {
	        // A boundary object
	        if (reverse)
	        {
	          hasPrevious = Boolean.TRUE;
	          hasNext = null;
	          firstObject = infoObj;
	          lastObject = (IInfoObject) infoObjs.get(0);
	        }
	        else
	        {
	          hasPrevious = null;
	          hasNext = Boolean.TRUE;
	          firstObject = (IInfoObject) infoObjs.get(0);
	          lastObject = infoObj;
	        }
	        boundaryResultsObtained = true;
	      }
	      break;
	    }
	    // Reverse the new result segment.
	    if (reverse) Collections.reverse(newResultSegment);
	    // Combine the current accumulated result and the new result segment.
	    if (reverse)
	      resultList.addAll(0, newResultSegment);
	    else
	      resultList.addAll(newResultSegment);
	    // Calculate prev/next and first/last accordingly only if previously not done so.
	    if (!boundaryResultsObtained)
	    {
	      if (reverse)
	      {
	        // Has previous only if this query is returned to the limited topN clause, and there are additional results, and
	        // the last object is returned.
	        hasPrevious = (infoObjs.getResultSize() > objsSize) && (objsSize >= topN) ? Boolean.TRUE : Boolean.FALSE;
	        hasNext = null;
	      }
	      else
	      {
	        hasPrevious = null;
	        // Has next only if this query is returned to the limited topN clause, and there are additional results, and the
	        // last object is returned.
	        hasNext = (infoObjs.getResultSize() > objsSize) && (objsSize >= topN) ? Boolean.TRUE : Boolean.FALSE;
	      }
	      if (objsSize == 0)
	      {
	        firstObject = null;
	        lastObject = null;
	      }
	      else
	      {
	        if (reverse)
	        {
	          firstObject = (IInfoObject) infoObjs.get(objsSize - 1);
	          lastObject = (IInfoObject) infoObjs.get(0);
	        }
	        else
	        {
	          firstObject = (IInfoObject) infoObjs.get(0);
	          lastObject = (IInfoObject) infoObjs.get(objsSize - 1);
	        }
	      }
	    }
	    // Create and return the query result.
	    return new QueryResult(resultList, newResultSegment.size(), hasPrevious, hasNext, firstObject, lastObject);
	  }

	  /**
	   * Performs a query and update the result into available objects and page index.
	   *
	   * @param inPagingParams
	   *          If non-null, then this is an offsetted query, and specifies the underlying InfoStore objects to query from,
	   *          and specifies the exact operation that has been done.
	   */
	  private final void doQuery(PagingParameters inPagingParams)
	  {
	    ArrayList resultAvailableObjects = null;
	    // Get the core query parameters.
	    int categoryMask = getCategoryMask();
	    // Null means not searching.
	    String searchTerm = getCommitedSearchTerm();
	    // The default properties are always merged in, so every query returns at least SI_ID,
	    // SI_NAME and SI_USERFULLNAME for the item label.
	    String coreProperties = addQueryProperties(trimToEmpty(getQueryProperties(categoryMask)),
	        getDefaultQueryProperties());
	    String coreTable = getQueryTables(categoryMask);
	    String inConstraint = trimToEmpty(getQueryConstraint(categoryMask));
	    String inSearchSubClause = "";
	    if (null != searchTerm)
	      inSearchSubClause = trimToEmpty(getQuerySearchConstraint(categoryMask, searchTerm));
	    String inSelectedObjectsExceptionSubClause;
	    // A single-selection control leaves selected objects in the available list. A
	    // multi-selection control hides them.
	    if (isSingleSelection())
	      inSelectedObjectsExceptionSubClause = "";
	    else
	      inSelectedObjectsExceptionSubClause = trimToEmpty(getQueryConstraintFromSelectedObjects(getInternalSelectedObjects()));
	    String inExceptionSubClause = trimToEmpty(getExcludedAvailableIDsString());
	    // The excluded IDs are stored as a bare comma list and wrapped into a NOT IN clause here.
	    // An empty list adds no clause.
	    if (inExceptionSubClause.length() > 0)
	      inExceptionSubClause = new StringBuffer().append("SI_ID not in (").append(inExceptionSubClause).append(")").toString();
	    StringBuffer inWhere = new StringBuffer();
	    addQueryWhereSubClause(inWhere, "and", inConstraint);
	    addQueryWhereSubClause(inWhere, "and", inSearchSubClause);
	    addQueryWhereSubClause(inWhere, "and", inSelectedObjectsExceptionSubClause);
	    addQueryWhereSubClause(inWhere, "and", inExceptionSubClause);
	    String coreWhere = inWhere.toString();
	    List inOrderBy = getEffectiveOrderBy(getQueryOrderBy(categoryMask));
	    int inNumObjPerPage = getNumberOfObjectPerPage();
	    boolean getAllObjects = inNumObjPerPage <= 0;
	    // Create a new core query parameter object
	    CoreQueryParameters coreQueryParams = new CoreQueryParameters(coreProperties, coreTable, coreWhere,
	        inOrderBy, inNumObjPerPage, getAllObjects);
	    // Initialize page index value.
	    PageIndex resultPageIndex = new PageIndex();
	    resultPageIndex.setCurrentPageNumber(0);
	    resultPageIndex.setPreviousIndex(null);
	    resultPageIndex.setPreviousPage(null);
	    resultPageIndex.setNextPage(null);
	    resultPageIndex.setNextIndex(null);
	    try
	    {
	      if (getAllObjects)
	      {
	        // -----------------------------------
	        // Case 1: need all objects to be shown
	        // -----------------------------------
	        // Keep replacing the result list with bigger one until
	        // not has next.
	        IInfoObject infoObjToRequeryAfter = null;
	        QueryResult queryResult;
	        // The list keeps growing, resuming after the last object each time, until a query
	        // reports no further objects.
	        do
	        {
	          queryResult = doLowLevelQueryUntilHasEnough(
	              coreQueryParams, resultAvailableObjects, infoObjToRequeryAfter, false);
	          resultAvailableObjects = queryResult.getResult();
	          infoObjToRequeryAfter = queryResult.getLastObject();
	        }
	        while (queryResult.getHasNext());
	      }
	      else
	      {
	        // -----------------------------------------------
	        // Case 2: only page by page objects need to be shown.
	        // -----------------------------------------------
	        // Keep replacing the result list with bigger one until has enough.
	        PagingParameters pagingParamsToUse = inPagingParams;
	        boolean reverse = false;
	        Map constraintToQueryPast;
	        if (null == pagingParamsToUse)
	        {
	          reverse = false;
	          constraintToQueryPast = null;
	        }
	        else if (pagingParamsToUse.getPagingOp().equals(PagingOperation.OP_PREVIOUS_PAGE))
	        {
	          reverse = true;
	          constraintToQueryPast = decodeConstraintString(retrieveConstraintString(pagingParamsToUse));
	        }
	        else if (pagingParamsToUse.getPagingOp().equals(PagingOperation.OP_NEXT_PAGE))
	        {
	          reverse = false;
	          constraintToQueryPast = decodeConstraintString(retrieveConstraintString(pagingParamsToUse));
	        }
	        else
	        {
	          throw new IllegalArgumentException();
	        }
	        QueryResult queryResult;
	        for (;;)
	        {
	          boolean redoQuery = false;
	          queryResult = doLowLevelQueryUntilHasEnough(coreQueryParams,
	              resultAvailableObjects, constraintToQueryPast, reverse);
	          resultAvailableObjects = queryResult.getResult();
	          if (pagingParamsToUse != null)
	          {
	            if (pagingParamsToUse.getPagingOp().equals(PagingOperation.OP_PREVIOUS_PAGE))
	            {
	              // We asked for a previous page just before we show the object list.
	              // Things in database may changed in between.
	              if (queryResult.getSize() < inNumObjPerPage)
	              {
	                // Not a full page before the object asked for. Requery from start
	                resultAvailableObjects.clear();
	                redoQuery = true;
	                pagingParamsToUse = null;
	                constraintToQueryPast = null;
	                reverse = false;
	              }
	            }
	            else if (pagingParamsToUse.getPagingOp().equals(PagingOperation.OP_NEXT_PAGE))
	            {
	              // We asked for a next page just before we show the object list.
	              // Things in database may changed in between.
	              if (queryResult.getSize() == 0)
	              {
	                // No objects after the object asked for. Requery from end
	                resultAvailableObjects.clear();
	                redoQuery = true;
	                pagingParamsToUse = null;
	                constraintToQueryPast = null;
	                reverse = true;
	              }
	            }
	          }
	          // If no need to redo query, we can exit the for-ever-loop.
	          if (!redoQuery) break;
	        }
	        // Fill in the missing page index information based with the prev/next information.
	        if (null == pagingParamsToUse)
	        {
	          if (reverse)
	          {
	            if (queryResult.getHasPrevious())
	              resultPageIndex.setPreviousPage(createConstraint(
	                  queryResult.getFirstObject(), inOrderBy));
	          }
	          else
	          {
	            if (queryResult.getHasNext())
	              resultPageIndex.setNextPage(createConstraint(
	                  queryResult.getLastObject(), inOrderBy));
	          }
	        }
	        else if (pagingParamsToUse.getPagingOp().equals(
	            PagingOperation.OP_PREVIOUS_PAGE))
	        {
	          if (queryResult.getHasPrevious())
	            resultPageIndex.setPreviousPage(createConstraint(
	                queryResult.getFirstObject(), inOrderBy));
	          // A page reached by going back always has a following page, namely the one it came
	          // from, so the next link is set without checking.
	          resultPageIndex.setNextPage(createConstraint(
	              queryResult.getLastObject(), inOrderBy));
	        }
	        else if (pagingParamsToUse.getPagingOp().equals(PagingOperation.OP_NEXT_PAGE))
	        {
	          // Likewise, a page reached by going forward always has a preceding page.
	          resultPageIndex.setPreviousPage(createConstraint(
	              queryResult.getFirstObject(), inOrderBy));
	          if (queryResult.getHasNext())
	            resultPageIndex.setNextPage(createConstraint(
	                queryResult.getLastObject(), inOrderBy));
	        }
	        else
	        {
	          throw new IllegalArgumentException();
	        }
	      }
	    }
	    catch (SDKException e)
	    {
	      // Prefer the localized SDK message, and fall back to toString when the SDK has no text
	      // for this locale.
	      String errText = e.getMessage(getLocale());
	      if (null == errText) errText = e.toString();
	      String errTemplate = ResourceBundle.getBundle("com.torvevia.webutil.jsf.Strings", getLocale())
	          .getString("ErrorFailToRetrieveObjectsFromInfoStore");
	      Object errArgs[] =
	      {errText};
	      displayError(MessageFormat.format(errTemplate, errArgs), "");
	      // A fresh, non-null result is stored after a failure. This makes isQueryResultStale
	      // false, so getPageIndex and getAvailableObjects do not re-run the failing query on
	      // every call.
	      resultAvailableObjects = new ArrayList(0);
	      resultPageIndex = new PageIndex();
	    }
	    // Present result
	    int inNumPagePerIndex = getNumberOfPagePerIndex();
	    // Only values below 1 are accepted here. Any positive pages-per-index value throws, so the
	    // page list is always empty.
	    if (inNumPagePerIndex >= 1)
	    {
	      String errText = ResourceBundle.getBundle("com.torvevia.webutil.jsf.Strings", getLocale()).getString(
	          "ErrorSelectionListControlInvalidNumberOfPagePerIndex");
	      throw new UnsupportedOperationException(errText);
	    }
	    else
	    {
	      resultPageIndex.setPageList(new ArrayList(0));
	    }
	    // Spare capacity from the estimated allocation is released before the list is cached.
	    resultAvailableObjects.trimToSize();
	    // Store query query results
	    setQueryResult(resultAvailableObjects, resultPageIndex);
	  }

	  /**
	   * Invalidate the query results previously filled.
	   */
	  private final void clearQueryResult()
	  {
	    m_availableObjects = null;
	    m_pageIndex = null;
	  }

	  /**
	   * Check if query result is stale, using m_availableObjects and m_pageIndex as indicators.
	   *
	   * @return A boolean value showing if query result is stale.
	   */
	  private final boolean isQueryResultStale()
	  {
	    // A missing list or a missing index counts as stale. setAvailableObjects alone does not
	    // refresh the index.
	    return ((null == m_availableObjects) || (null == m_pageIndex));
	  }

	  /**
	   * Replace the internal query results by the input values.
	   *
	   * @param availableObjects
	   *          The new available objects.
	   * @param pageIndex
	   *          The new page index.
	   */
	  private final void setQueryResult(List availableObjects, PageIndex pageIndex)
	  {
	    m_availableObjects = availableObjects;
	    m_pageIndex = pageIndex;
	  }

	  protected final void onSearch(String newSearchTerm)
	  {
	    // A new search term always restarts from the first page.
	    doQuery(null);
	  }

	  protected final void onClearSearch()
	  {
	    doQuery(null);
	  }

	  protected final void onCategoryChange(int newCategoryMask)
	  {
	    doQuery(null);
	  }

	  protected final void onPageChange(PagingOperation pagingOp, ISinglePage newPage,
	      int newPageNumber)
	  {
	    // Only previous-page and next-page operations are accepted. doQuery throws
	    // IllegalArgumentException for anything else.
	    doQuery(new PagingParameters(pagingOp, newPage, newPageNumber));
	  }

	  /**
	   * Get the page index description of the objects available.
	   *
	   * @return The page index of the objects available.
	   */
	  public final IPageIndex getPageIndex()
	  {
	    // The first query runs lazily on the first read after init or a reset.
	    if (isQueryResultStale())
	      doQuery(null);
	    return m_pageIndex;
	  }

	  /**
	   * Overrides the list containing all available objects.
	   *
	   * @param availableObjects
	   *          The list containing all available objects to override with.
	   */
	  public final void setAvailableObjects(List availableObjects)
	  {
	    m_availableObjects = availableObjects;
	  }

	  /**
	   * Get the list containing all available objects of the given category.
	   *
	   * @param categoryMask
	   *          Represents the category in which the objects reside.
	   * @param searchTerm
	   *          The term which to be searched.
	   * @return The list containing all available objects of the given category.
	   */
	  protected final List getAvailableObjects(int categoryMask, String searchTerm)
	  {
	    if (isQueryResultStale())
	      doQuery(null);
	    return m_availableObjects;
	  }

	  /**
	   * Set the selected objects external values.
	   *
	   * @param selectedObjects
	   *          The list containing all selected objects to override with.
	   */
	  public final void setSelectedObjects(List selectedObjects)
	  {
	    // The given list is copied. The cached ID map is cleared because it was built from the
	    // previous selection.
	    m_selectedObjects = new ArrayList(selectedObjects);
	    m_selectedIdToObjectItemMap = null;
	  }

	  /**
	   * Get the selected objects external values.
	   *
	   * @return The list containing all selected objects.
	   */
	  public final List getSelectedObjects()
	  {
	    return getInternalSelectedObjects();
	  }

	  /**
	   * Get the default query properties that are added to every query, regardless of what the derived class wants.
	   *
	   * @return The default query properties to add to the property list in each query.
	   */
	  protected String getDefaultQueryProperties()
	  {
	    return DEFAULT_QUERY_PROPERTIES;
	  }

	  /**
	   * Max number of objects to query when all objects are requested.
	   */
	  protected static final int QUERY_OBJECT_COUNT_LIMIT = 1000;

	  /**
	   * Default query properties to include regardless of what the derived class returns.
	   */
	  private static final String DEFAULT_QUERY_PROPERTIES = "SI_ID, SI_NAME, SI_USERFULLNAME";

}
