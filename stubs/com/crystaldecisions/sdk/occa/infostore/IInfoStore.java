/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginMgr;
import com.crystaldecisions.sdk.properties.IProperties;

/** The repository service of a session. */
public interface IInfoStore {
    IInfoObjects query(String query) throws SDKException;

    IInfoObjects[] query(String[] queries) throws SDKException;

    void commit(IInfoObjects objects) throws SDKException;

    void commit(IInfoObjects objects, boolean batch) throws SDKException;

    IInfoObjects newInfoObjectCollection();

    IProperties newPropertyCollection();

    IPluginMgr getPluginMgr() throws SDKException;

    int getSessionFolderID() throws SDKException;
}
