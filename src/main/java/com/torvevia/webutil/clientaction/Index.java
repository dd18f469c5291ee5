package com.torvevia.webutil.clientaction;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

class Index implements Serializable {

    /**
     * Maximum number of times an index will attempt
     * to rebuild itself before giving up.
     */
    private static final int MAX_INDEX_REBUILD = 2;

    private Query m_query = null;
    private List m_pages = null;
    private int m_objsPerPage;
    private int m_pagesPerIndex;
    private boolean m_hasNext = false;
    private boolean m_hasPrev = false;
    
    private Index m_nextIndex = null;
    private Index m_prevIndex = null;
    private int m_indexNum;

    Index(Query query, int objectsPerPage, int pagesPerIndex, List pages) {
	m_query = query;
	m_objsPerPage = objectsPerPage;
	m_pagesPerIndex = pagesPerIndex;
	m_pages = pages;
    }

    public static Index parseSerialized(byte[] serializedIndex) throws SDKException {
	if (serializedIndex == null) { return null; }

	try {
	    ByteArrayInputStream bais = new ByteArrayInputStream(serializedIndex);
	    ZipInputStream zis = new ZipInputStream(bais);
	    zis.getNextEntry();
	    ObjectInputStream ois = new ObjectInputStream(zis) {
		protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		    if (!isIndexContentClass(desc.getName())) {
			throw new InvalidClassException(desc.getName(), "Unexpected class in serialized index");
		    }
		    return super.resolveClass(desc);
		}

		protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
		    throw new InvalidClassException("Unexpected proxy class in serialized index");
		}
	    };
	    return (Index) ois.readObject();
	} catch (Exception e) {
	    throw new SDKException.Unexpected(e);
	}
    }

    /*
     * Classes that make up a serialized index: the index itself, its pages and
     * query, strings, boxed numbers, lists and arrays of these.
     */
    private static boolean isIndexContentClass(String name) {
	boolean isArray = false;
	while (name.startsWith("[")) {
	    name = name.substring(1);
	    isArray = true;
	}
	if (isArray) {
	    if (name.length() == 1) { return true; }
	    if (name.startsWith("L") && name.endsWith(";")) {
		name = name.substring(1, name.length() - 1);
	    }
	}
	return name.startsWith("com.torvevia.webutil.clientaction.")
	    || name.equals("java.lang.String")
	    || name.equals("java.lang.Number")
	    || name.equals("java.lang.Integer")
	    || name.equals("java.lang.Long")
	    || name.equals("java.lang.Boolean")
	    || name.equals("java.util.ArrayList")
	    || name.equals("java.util.LinkedList")
	    || name.equals("java.util.Vector")
	    || name.equals("java.util.Arrays$ArrayList")
	    || name.equals("java.util.Collections$UnmodifiableList")
	    || name.equals("java.util.Collections$UnmodifiableRandomAccessList")
	    || name.equals("java.util.Collections$UnmodifiableCollection")
	    || name.equals("java.util.Collections$SynchronizedList")
	    || name.equals("java.util.Collections$SynchronizedRandomAccessList")
	    || name.equals("java.util.Collections$SynchronizedCollection")
	    || name.equals("java.util.Collections$EmptyList")
	    || name.equals("java.lang.Object");
    }

    /*
     * Rebuild the index from the begining.
     */
    protected void rebuildIndex(IInfoStore infostore) throws SDKException {
	Index firstIndex = this;
	while (firstIndex.getPrev(infostore) != null) {
	    firstIndex = firstIndex.getPrev(infostore);
	}

	Index newIndex = TraversalLogic.getInstance().getQueryIndex(infostore, firstIndex.getQuery(), this.getObjectsPerPage(), this.getPagesPerIndex());

	Index currentIndex = newIndex;
	while (currentIndex.getIndexNum() != m_indexNum) {
	    if (currentIndex.getNext(infostore) == null) { break; }
	    currentIndex = currentIndex.getNext(infostore);
	}

	// Take over the state of the matching rebuilt index.
	m_prevIndex = currentIndex.getPrev(infostore);
	m_nextIndex = null;
	m_hasPrev = currentIndex.getHasPrev();
	m_hasNext = currentIndex.getHasNext();
	m_objsPerPage = currentIndex.getObjectsPerPage();
	m_pagesPerIndex = currentIndex.getPagesPerIndex();
	m_query = currentIndex.getQuery();
	m_pages = currentIndex.getPages();
	m_indexNum = currentIndex.getIndexNum();

	if (m_prevIndex != null) { m_prevIndex.setNextIndex(this); }
	if (m_nextIndex != null) { m_nextIndex.setPrevIndex(this); }
    }

    /*
     * Check if the index is still valid
     * based on the objects passed. The results for
     * the query might not have been the latest
     * SDK updated data.
     * 
     * The criteria for a valid index:
     * Inside the pagekey bounds.
     * Page->StartId() = iObjs[0].ID
     * Page->EndId() = iObjs[iObjs.Size()-1].ID
     */
    protected boolean isIndexValid(IInfoObjects iObjs, int pageKey) {
	if (pageKey >= m_pages.size()) return false;
	Page page = (Page)m_pages.get(pageKey);
	if (page != null && iObjs.size() > 0) {
	    IInfoObject startObj = (IInfoObject)iObjs.get(0);
	    IInfoObject endObj = (IInfoObject)iObjs.get(iObjs.size()-1);
	    if ((page.getStartId() == startObj.getID())
		&& page.getEndId() == endObj.getID()) {
		return true;
	    }
	}

	return false;
    }

    void setNextIndex(Index nextIndex) {
	m_nextIndex = nextIndex;
    }

    void setPrevIndex(Index prevIndex) {
	m_prevIndex = prevIndex;
    }

    void setHasNext(boolean hasNext) {
	m_hasNext = hasNext;
    }

    void setHasPrev(boolean hasPrev) {
	m_hasPrev = hasPrev;
    }

    void setIndexNum(int indexNum) {
	m_indexNum = indexNum;
    }

    public Query getQuery() {
	return m_query;
    }

    public List getPages() {
	return m_pages;
    }

    public int getIndexNum() {
	return m_indexNum;
    }

    public boolean getHasNext() {
	return m_hasNext;
    }

    public boolean getHasPrev() {
	return m_hasPrev;
    }

    public int getObjectsPerPage() {
	return m_objsPerPage;
    }

    public int getPagesPerIndex() {
	return m_pagesPerIndex;
    }

    public int getSize() {
	int size = 0;
	if (m_pages != null) { size = m_pages.size(); }
	return size;
    }

    public Index getNext(IInfoStore infostore) throws SDKException {
	// See if we have this index already cached.
	if (m_nextIndex == null && m_hasNext) {
	    // Index is not cached get a new query with the proper
	    // Where clause. The where clause will be the page end values for the
	    // new query.
	    String newWhereClause = "( ";
	    String closingBrackets = " )";

	    String qryStr = "";

	    // The index points to the last page
	    // in the index, however the
	    // next query needs to be built
	    // with that last page end Id/values.
	    Page lastPage = (Page) m_pages.get(m_pages.size() - 1);

	    // Build the new where clause based on the page where the next index begins.
	    // Make sure that we check this logic depending on the query oprator.
	    /*Example for TWO order by props and the OPERATOR IS MIX = > < > ORDER BY CUID ASC, DecCol DESC
		((CUID > 'AdeMlzMSY5lFnxAO1XfkpH8')
		OR
		( CUID = 'AdeMlzMSY5lFnxAO1XfkpH8' AND
		  ( DecCol < '0.3' OR ( DecCol = '0.3')) 
	 	))*/
	    for (int l = 0; l < m_query.getOrderByInfos().length; l++) {
		if (l == m_query.getOrderByInfos().length - 1)
		{
		    // We are in the last order by prop.
		    // There should be ONLY one AND on.
		    if (l != 0) newWhereClause = newWhereClause + " AND ";
		    newWhereClause = newWhereClause + m_query.getOrderByInfos()[l].getPropertyName() + " " + m_query.getOrderByInfos()[l].getCompOp()
			 + " " + lastPage.getLastObjOrderByValues()[l];
		} else {
		    // Not the last order by prop.
		    if (l != 0) {
			newWhereClause = newWhereClause + " AND ( ";
			closingBrackets += " )";
		    }
		    newWhereClause = newWhereClause + m_query.getOrderByInfos()[l].getPropertyName() + " " + m_query.getOrderByInfos()[l].getCompOp() + " '"
  			+ LogicUtils.QuoteObjectProp(lastPage.getLastObjOrderByValues()[l]) + "' OR ( ";
		    closingBrackets =  " )" + closingBrackets;

		    newWhereClause = newWhereClause + m_query.getOrderByInfos()[l].getPropertyName() + " = " + "'"
		    			+ LogicUtils.QuoteObjectProp(lastPage.getLastObjOrderByValues()[l]) + "'";
		}
	    }

	    // Close the query braces.
	    newWhereClause += closingBrackets;

	    qryStr = "SELECT " + m_query.getSelectProps()
		+ " FROM " + m_query.getTable();
	    if (!m_query.getWhereClause().trim().equals("")) {
		// Combining initial query where clause with other one.
		newWhereClause = "( " + m_query.getWhereClause() + " ) AND "
		    + newWhereClause;
	    }

	    // Append WHERE and ORDER BY clauses.
	    qryStr += " WHERE " + newWhereClause + " ORDER BY "
		+ m_query.getOrderClause();

	    // Get the new index.
	    m_nextIndex = TraversalLogic.getInstance().getQueryIndex(infostore, new Query(m_query.getSelectProps(), m_query.getTable(), newWhereClause, m_query.getOrderClause()), m_indexNum+1, m_objsPerPage, m_pagesPerIndex);
	    m_nextIndex.setHasPrev(true);
	    m_nextIndex.setPrevIndex(this);
	    m_nextIndex.setIndexNum(m_indexNum+1);
	}

	return m_nextIndex;
    }

    public Index getPrev(IInfoStore infostore) {
	return m_prevIndex;
    }

    /*
     * This method returns the objects for the
     * following page number. If the page number
     * is outside the bounds of this index, it will
     * return null.
     * The newPageNum will hold the real page number
     * associated with the result set.
     * This can be used to check for actual key and
     * requested page key.
     * 
     * The page numbers begin with 1.
     */
    public IInfoObjects getObjectsByPage(IInfoStore infostore, int pageNum, IntHolder newPageNum) throws SDKException {
	// We need to re-map the pagenum to pagekey.
	int key = pageNum - (m_pagesPerIndex*(m_indexNum-1)) - 1;
	if (key < 0 || key >= m_pages.size()) {
	    return null;
	} else {
	    return getObjectsByKey(infostore, key, newPageNum);
	}
    }

    public IInfoObjects getObjectsByKey(IInfoStore infostore, int key, IntHolder newPageNum) throws SDKException {
	if (m_pages.size() > 0 && key < m_pages.size()) {
	    Page currentPage = (Page) m_pages.get(key);

	    if (currentPage == null) { return null; }

	    boolean doRetry = true; //if a retry indeed is needed.
	    int maxRetry = MAX_INDEX_REBUILD;
	    int oldIndexNum = m_indexNum;
	    IInfoObjects results = null;
	    for (int j = 0; j < maxRetry && doRetry; j++) {
		doRetry = false;
		String qryStr = "SELECT TOP " + m_objsPerPage + " "
			+ m_query.getSelectProps() + " FROM " + m_query.getTable();
		String newWhereClause = "";

		if (currentPage.getPageNum() == 1) {
		    // Order by normally.
		    if (!m_query.getWhereClause().trim().equals("")) {
			qryStr += " WHERE " + m_query.getWhereClause();
		    }

		    // The order clause on the iInfoObjects INDEX MUST be added.
		    qryStr += " order by " + m_query.getIndexOrderClause();
	        } else {
		    // If on a page >= 2.
		    newWhereClause = "( ";
		    String closingBrackets = " )";

		    // Start from the order by values of this page.
		    Query.OrderByInfo[] orderByInfos = m_query.getOrderByInfos();
		    for (int i = 0; i < orderByInfos.length; i ++) {
			    if (i == m_query.getOrderByInfos().length - 1)
			    {
				    // We are in the last order by prop.
		    			// There should be ONLY one AND on.
				    if (i != 0) newWhereClause += " AND ";
				    newWhereClause += m_query.getOrderByInfos()[i].getPropertyName()
					  + " " + m_query.getOrderByInfos()[i].getCompOp() + "= "
				      	  + currentPage.getOrderByValues()[i];
			    } else {
		    				// Not the last order by prop.
				    if (i != 0) {
				        newWhereClause += " AND ( ";
				        closingBrackets += " )";
				    }
				    newWhereClause += m_query.getOrderByInfos()[i].getPropertyName() + " " + m_query.getOrderByInfos()[i].getCompOp() + " '"
		    							+ LogicUtils.QuoteObjectProp(currentPage.getOrderByValues()[i]) + "' OR ( ";
				    closingBrackets =  " )" + closingBrackets;
				    newWhereClause = newWhereClause + m_query.getOrderByInfos()[i].getPropertyName() + " = " + "'"
				    			+ LogicUtils.QuoteObjectProp(currentPage.getOrderByValues()[i]) + "'";
			    }
	       	    }
		   
		    newWhereClause += closingBrackets;

		    if (!m_query.getWhereClause().trim().equals("")) {
			newWhereClause = "( " + m_query.getWhereClause()
				+ " ) AND " + newWhereClause;
		    }

		    // Add the order by using the index order by clause.
		    qryStr = qryStr + " WHERE " + newWhereClause + " order by " + m_query.getIndexOrderClause();
	        }

	        results = infostore.query(qryStr);

	        if (!isIndexValid(results, key)) {
	            rebuildIndex(infostore);
		    if (m_indexNum < oldIndexNum) {
			key = m_pages.size()-1;
		    } else if (key >= m_pages.size()) {
		        key = m_pages.size()-1;
		    }
		    if (key < 0) { return null; }
		    currentPage = (Page)m_pages.get(key);
		    doRetry = true;
	        }

		if (newPageNum != null && currentPage != null) {
		    newPageNum.set(currentPage.getPageNum());
		}
	    } // for MAX_INDEX_REBUILD.

	    return results;
	} else {
	    return null;
	}
    }

    public byte[] getSerialized() throws SDKException {
	ByteArrayOutputStream baos = null;
	ZipOutputStream zos = null;
	ObjectOutputStream oos = null;
	try {
	    baos = new ByteArrayOutputStream();
	    zos = new ZipOutputStream(baos);
	    ZipEntry ze = new ZipEntry("index");
	    zos.putNextEntry(ze);
	    oos = new ObjectOutputStream(zos);
	    oos.writeObject(this);
	    oos.flush();
	    zos.closeEntry();
	    zos.finish();

	    return baos.toByteArray();
	} catch (Exception e) {
	    throw new SDKException.Unexpected(e);
	} finally {
	    try {
		oos.close();
		zos.close();
	    } catch (Exception e) {
		throw new SDKException.Unexpected(e);
	    }
	}
    }
}
