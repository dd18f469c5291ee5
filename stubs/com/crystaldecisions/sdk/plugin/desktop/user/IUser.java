/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.plugin.desktop.user;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

/** A user of the platform. */
public interface IUser extends IInfoObject {
    IUserAliases getAliases();
}
