/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.torvevia.sdk.plugin.desktop.clientactionset;

import com.crystaldecisions.sdk.exception.SDKException;
import com.torvevia.sdk.plugin.desktop.clientaction.IClientActionCore;

import java.util.Collection;

/** A set of client actions shown as one. */
public interface IClientActionSet extends IClientActionCore {
    /** The ids (Integer) of the actions of the set, in order. */
    Collection getActions() throws SDKException;

    String getPageType() throws SDKException;
}
