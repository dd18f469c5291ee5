/* Stand-in for the platform's server (not the vendor's code): the user kind. */
package com.crystaldecisions.sdk.plugin.desktop.user.internal;

import com.crystaldecisions.sdk.occa.infostore.internal.InfoObject;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;
import com.crystaldecisions.sdk.plugin.desktop.user.IUserAlias;
import com.crystaldecisions.sdk.plugin.desktop.user.IUserAliases;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;

import java.util.ArrayList;

/** A user; its aliases are the names in its SI_ALIASES array. */
public class User extends InfoObject implements IUser {
    public IUserAliases getAliases() {
        Aliases aliases = new Aliases();
        SDKPropertyBag names = bag("SI_ALIASES");
        for (int i = 1; i <= names.getInt("SI_TOTAL"); i++) {
            final String name = names.getString(String.valueOf(i));
            aliases.add(new IUserAlias() {
                public String getName() {
                    return name;
                }
            });
        }
        return aliases;
    }

    private static class Aliases extends ArrayList implements IUserAliases {
    }
}
