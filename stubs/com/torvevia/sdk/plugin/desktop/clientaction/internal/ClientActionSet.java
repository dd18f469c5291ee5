/* Stand-in for the platform's server (not the vendor's code): the client action set kind. */
package com.torvevia.sdk.plugin.desktop.clientaction.internal;

import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.sdk.plugin.desktop.clientactionset.IClientActionSet;

import java.util.ArrayList;
import java.util.Collection;

/** An action set; its member action ids are the SI_ACTION_SET_ACTIONS array, in order. */
public class ClientActionSet extends AbstractClientActionCore implements IClientActionSet {
    public Collection getActions() throws SDKException {
        return new ArrayList<Object>(new PropertyArrayHelper(bag("SI_ACTION_SET_ACTIONS"), PropertyIDs.SI_TOTAL));
    }

    public String getPageType() throws SDKException {
        return applied().getString("SI_PAGE_TYPE");
    }
}
