package com.torvevia.webutil.clientaction;

import java.io.Serializable;

/**
 * class Page
 * Used internally in the Index class.
 */
class Page implements Serializable {
    private int	m_pageNum; // The page number it starts at 1
    private int m_startId, m_endId;
    // The property values that are used in the OrderBy query.
    private String[] m_orderByValues = null;
    // The last object in the page to be used as the begining for the next page.
    private String[] m_lastObjOrderByValues = null;

    Page(int pageNum, int startId, int endId, 
	String[] orderByValues, String[] lastObjOrderByValues) {
	m_pageNum = pageNum;
	m_startId = startId;
	m_endId = endId;
	m_orderByValues = orderByValues;
	m_lastObjOrderByValues = lastObjOrderByValues;
    }

    public int getPageNum() { return m_pageNum; }
    public int getStartId() { return m_startId; }
    public int getEndId() { return m_endId; }

    public String[] getOrderByValues() { return m_orderByValues; }

    //Returns the BO object property values for the last object in the page.
    public String[] getLastObjOrderByValues() {
	return m_lastObjOrderByValues;
    }
}
