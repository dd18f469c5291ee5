/* Stand-in for the platform's server (not the vendor's code): the client action usage kind. */
package com.torvevia.sdk.plugin.desktop.clientaction.internal;

import com.crystaldecisions.sdk.occa.infostore.internal.InfoObject;
import com.torvevia.sdk.plugin.desktop.clientactionusage.IClientActionUsage;

/** A usage of client actions; its custom data (SI_CUSTOM_DATA) is a query. */
public class ClientActionUsage extends InfoObject implements IClientActionUsage {
    public String getCustomData() {
        return props.getString("SI_CUSTOM_DATA");
    }
}
