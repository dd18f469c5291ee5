/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.plugin.desktop.user;

/** One alias of a user. */
public interface IUserAlias {
    String getName();
}
