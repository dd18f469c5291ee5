package com.torvevia.webutil.clientaction;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.util.ArrayList;
import java.util.List;

/**
 * class TraversalLogic
 * Runs queries against the InfoStore, whole or in pages: an Index holds
 * pagesPerIndex pages of objectsPerPage objects each, and knows from the
 * order by values of its pages how to query each page and the next index.
 */
public class TraversalLogic {
    private static final TraversalLogic s_instance = new TraversalLogic();

    private TraversalLogic() { }

    public static TraversalLogic getInstance() {
	return s_instance;
    }

    /*
     * Runs the query and returns all the objects it gives.
     */
    public IInfoObjects getInfoObjects(IInfoStore infoStore, Query query) throws SDKException {
	String qryStr = "SELECT " + query.getSelectProps() + " FROM " + query.getTable();
	if (!query.getWhereClause().equals("")) {
	    qryStr += " WHERE " + query.getWhereClause();
	}
	if (!query.getOrderClause().equals("")) {
	    qryStr += " ORDER BY " + query.getOrderClause();
	}
	return infoStore.query(qryStr);
    }

    /*
     * The first index of the query.
     */
    Index getQueryIndex(IInfoStore infoStore, Query query, int objectsPerPage, int pagesPerIndex) throws SDKException {
	return getQueryIndex(infoStore, query, 1, objectsPerPage, pagesPerIndex);
    }

    /*
     * The index numbered indexNum (from 1): the pages of the objects the
     * query gives, in the index order. Its pages are numbered on from the
     * pages of the indexes before it.
     */
    Index getQueryIndex(IInfoStore infoStore, Query query, int indexNum, int objectsPerPage, int pagesPerIndex) throws SDKException {
	Query.OrderByInfo[] orderByInfos = query.getOrderByInfos();

	// Only the ids and the order by values are needed to build the pages.
	String props = Query.ID_PROP;
	for (int i = 0; i < orderByInfos.length; i++) {
	    if (!orderByInfos[i].getPropertyName().equalsIgnoreCase(Query.ID_PROP)) {
		props += ", " + orderByInfos[i].getPropertyName();
	    }
	}

	// One object more than the index holds tells whether a next index exists.
	int maxObjs = objectsPerPage * pagesPerIndex;
	IInfoObjects objs = getInfoObjects(infoStore, new Query("TOP " + (maxObjs + 1) + " " + props,
		query.getTable(), query.getWhereClause(), query.getIndexOrderClause()));

	int count = Math.min(objs.size(), maxObjs);
	List pages = new ArrayList();
	for (int start = 0; start < count; start += objectsPerPage) {
	    IInfoObject first = (IInfoObject) objs.get(start);
	    IInfoObject last = (IInfoObject) objs.get(Math.min(start + objectsPerPage, count) - 1);
	    int pageNum = (indexNum - 1) * pagesPerIndex + pages.size() + 1;
	    pages.add(new Page(pageNum, first.getID(), last.getID(),
		    getOrderByValues(first, orderByInfos), getOrderByValues(last, orderByInfos)));
	}

	Index index = new Index(query, objectsPerPage, pagesPerIndex, pages);
	index.setIndexNum(indexNum);
	index.setHasPrev(indexNum > 1);
	index.setHasNext(objs.size() > maxObjs);
	return index;
    }

    /*
     * The object's values of the order by properties, as Index puts them into
     * its where clauses: SI_ID as a number, the others as the text that Index
     * quotes ("" for a missing one).
     */
    private static String[] getOrderByValues(IInfoObject obj, Query.OrderByInfo[] orderByInfos) {
	String[] values = new String[orderByInfos.length];
	for (int i = 0; i < orderByInfos.length; i++) {
	    String name = orderByInfos[i].getPropertyName();
	    if (name.equalsIgnoreCase(Query.ID_PROP)) {
		values[i] = String.valueOf(obj.getID());
	    } else {
		String value = obj.properties().getString(name);
		values[i] = (value == null) ? "" : value;
	    }
	}
	return values;
    }
}
