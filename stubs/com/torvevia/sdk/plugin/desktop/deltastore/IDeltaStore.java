/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.torvevia.sdk.plugin.desktop.deltastore;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

/** An object that keeps object deltas between requests, under keys such as an object's CUID. */
public interface IDeltaStore extends IInfoObject {
    void setDelta(String key, String delta) throws SDKException;

    String getStoredDelta(String key) throws SDKException;

    void deleteNow() throws SDKException;
}
