/* Stand-in for the platform's server (not the vendor's code): the server group kind. */
package com.crystaldecisions.sdk.plugin.desktop.servergroup.internal;

import com.crystaldecisions.sdk.occa.infostore.internal.InfoObject;
import com.crystaldecisions.sdk.plugin.desktop.servergroup.IServerGroup;

/** A server group: an object of kind ServerGroup. */
public class ServerGroup extends InfoObject implements IServerGroup {
}
