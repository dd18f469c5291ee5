/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.torvevia.sdk.plugin.desktop.clientactionusage;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

/** Where a client action is used; its custom data is a query for the objects it applies to. */
public interface IClientActionUsage extends IInfoObject {
    String getCustomData();
}
