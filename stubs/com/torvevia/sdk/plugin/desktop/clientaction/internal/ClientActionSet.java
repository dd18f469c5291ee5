/* Stand-in for the platform's server (not the vendor's code): the client action set kind. */
package com.torvevia.sdk.plugin.desktop.clientaction.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;
import com.torvevia.sdk.plugin.desktop.clientactionset.IClientActionSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An action set; its member action ids are the SI_ACTION_SET_ACTIONS array, in order. */
public class ClientActionSet extends AbstractClientActionCore implements IClientActionSet {
    public Collection getActions() throws SDKException {
        SDKPropertyBag ids = bag("SI_ACTION_SET_ACTIONS");
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 1; i <= ids.getInt("SI_TOTAL"); i++) {
            result.add(Integer.valueOf(ids.getInt(String.valueOf(i))));
        }
        return result;
    }

    public String getPageType() throws SDKException {
        return applied().getString("SI_PAGE_TYPE");
    }
}
