/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.plugin.desktop.user;

import java.util.Collection;

/** The aliases of a user: IUserAlias items. */
public interface IUserAliases extends Collection {
}
