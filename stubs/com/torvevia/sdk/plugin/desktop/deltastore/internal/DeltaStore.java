/* Stand-in for the platform's server (not the vendor's code): the delta store kind. */
package com.torvevia.sdk.plugin.desktop.deltastore.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoObject;
import com.torvevia.sdk.plugin.desktop.deltastore.IDeltaStore;

/** Keeps deltas under keys in its SI_CUID2DELTA_MAP property, so save() stores them in the repository. */
public class DeltaStore extends InfoObject implements IDeltaStore {
    public void setDelta(String key, String delta) throws SDKException {
        if (props.getProperty("SI_CUID2DELTA_MAP") == null) {
            props.add("SI_CUID2DELTA_MAP", bag("SI_CUID2DELTA_MAP"), 0);
        }
        bag("SI_CUID2DELTA_MAP").setProperty(key, delta);
    }

    public String getStoredDelta(String key) throws SDKException {
        return bag("SI_CUID2DELTA_MAP").getString(key);
    }

    public void deleteNow() throws SDKException {
        store.delete(this);
    }
}
