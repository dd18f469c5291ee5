/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.torvevia.sdk.plugin.desktop.clientaction;

import com.crystaldecisions.sdk.exception.SDKException;

/** A client action: a page of an application that acts on objects. */
public interface IClientAction extends IClientActionCore {
    boolean isBulkActionAllowed() throws SDKException;

    boolean isMultiPageActionSetSupported() throws SDKException;

    boolean isSinglePageActionSetSupported() throws SDKException;

    boolean isStandaloneSupported() throws SDKException;

    boolean isTerminal() throws SDKException;

    boolean isVisible() throws SDKException;
}
