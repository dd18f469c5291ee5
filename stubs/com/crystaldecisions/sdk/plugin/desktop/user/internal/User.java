/* Stand-in for the platform's server (not the vendor's code): the user kind. */
package com.crystaldecisions.sdk.plugin.desktop.user.internal;

import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoObject;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;
import com.crystaldecisions.sdk.plugin.desktop.user.IUserAlias;
import com.crystaldecisions.sdk.plugin.desktop.user.IUserAliases;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.ArrayList;

/** A user; its aliases are the names in its SI_ALIASES array. */
public class User extends InfoObject implements IUser {
    public IUserAliases getAliases() {
        Aliases aliases = new Aliases();
        for (final Object name : new PropertyArrayHelper(bag("SI_ALIASES"), PropertyIDs.SI_TOTAL)) {
            aliases.add(new IUserAlias() {
                public String getName() {
                    return (String) name;
                }
            });
        }
        return aliases;
    }

    private static class Aliases extends ArrayList implements IUserAliases {
    }
}
