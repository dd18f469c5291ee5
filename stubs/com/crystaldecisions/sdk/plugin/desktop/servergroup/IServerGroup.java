/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.plugin.desktop.servergroup;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

/** A group of servers. */
public interface IServerGroup extends IInfoObject {
}
