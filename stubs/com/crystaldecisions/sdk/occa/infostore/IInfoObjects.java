/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;

import java.util.List;

/** The objects a query gave, or a collection of new ones. */
public interface IInfoObjects extends List {
    /** The number of objects that matched, past any TOP limit. */
    int getResultSize();

    IInfoObject add(String kind) throws SDKException;

    IInfoObject add(IPluginInfo plugin) throws SDKException;
}
