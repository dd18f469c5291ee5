package com.torvevia.webutil.clientaction;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

/** SKELETON: to be written. */
public class TraversalLogic {
    public static TraversalLogic getInstance() { return null; }
    public IInfoObjects getInfoObjects(IInfoStore infoStore, Query query) throws SDKException { return null; }
    Index getQueryIndex(IInfoStore infoStore, Query query, int objectsPerPage, int pagesPerIndex) throws SDKException { return null; }
    Index getQueryIndex(IInfoStore infoStore, Query query, int indexNum, int objectsPerPage, int pagesPerIndex) throws SDKException { return null; }
}
