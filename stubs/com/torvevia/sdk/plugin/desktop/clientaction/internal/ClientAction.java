/* Stand-in for the platform's server (not the vendor's code): the client action kind. */
package com.torvevia.sdk.plugin.desktop.clientaction.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.torvevia.sdk.plugin.desktop.clientaction.IClientAction;

/** A client action; its flags are booleans in SI_APPLIED_PROPERTIES. */
public class ClientAction extends AbstractClientActionCore implements IClientAction {
    public boolean isBulkActionAllowed() throws SDKException {
        return applied().getBoolean("SI_BULK_ACTION_ALLOWED");
    }

    public boolean isMultiPageActionSetSupported() throws SDKException {
        return applied().getBoolean("SI_MP_ACTIONSET_SUPPORTED");
    }

    public boolean isSinglePageActionSetSupported() throws SDKException {
        return applied().getBoolean("SI_SP_ACTIONSET_SUPPORTED");
    }

    public boolean isStandaloneSupported() throws SDKException {
        return applied().getBoolean("SI_STANDALONE_SUPPORTED");
    }

    public boolean isTerminal() throws SDKException {
        return applied().getBoolean("SI_IS_TERMINAL");
    }

    public boolean isVisible() throws SDKException {
        return applied().getBoolean("SI_IS_VISIBLE");
    }
}
