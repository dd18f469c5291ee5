/* Stand-in for the platform's server (not the vendor's code): a query's result or a collection of new objects. */
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginInfo;

import java.util.ArrayList;

/** A list of objects; getResultSize() counts every match of the query, past TOP. */
public class InfoObjects extends ArrayList implements IInfoObjects {
    private final InfoStore store;
    private final int resultSize;

    InfoObjects(InfoStore store, int resultSize) {
        this.store = store;
        this.resultSize = resultSize;
    }

    public int getResultSize() {
        return resultSize < 0 ? size() : resultSize;
    }

    /** Adds a new object of a kind ("Folder") or prog id ("CrystalEnterprise.Folder"). */
    public IInfoObject add(String kind) throws SDKException {
        if (kind == null || kind.length() == 0) {
            throw new SDKException.InvalidArg("kind");
        }
        return add(kind.indexOf('.') >= 0 ? store.getPluginMgr().getPluginInfo(kind)
                : store.getPluginMgr().getPluginInfo("CrystalEnterprise." + kind));
    }

    public IInfoObject add(IPluginInfo plugin) throws SDKException {
        if (plugin == null) {
            throw new SDKException.InvalidArg("plugin");
        }
        InfoObject o = store.newObject(plugin.getKind(), plugin.getProgID());
        super.add(o);
        return o;
    }
}
