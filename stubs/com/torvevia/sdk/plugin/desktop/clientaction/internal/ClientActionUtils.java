/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.torvevia.sdk.plugin.desktop.clientaction.internal;

import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;

import java.util.Locale;

/** Helpers of the client-action plug-in. */
public class ClientActionUtils {
    /**
     * A localized string property: a plain value is returned as it is; a bag of values keyed by
     * locale ("de_DE", "de") gives the closest match, else its "default" entry. Null gives null.
     */
    public static Object getLocalizedStringProp(IProperty prop, Locale locale) {
        if (prop == null || !(prop.getValue() instanceof IProperties)) {
            return prop == null ? null : prop.getValue();
        }
        IProperties bag = (IProperties) prop.getValue();
        String[] keys = locale == null ? new String[] {"default"}
                : new String[] {locale.toString(), locale.getLanguage(), "default"};
        for (String k : keys) {
            IProperty p = bag.getProperty(k);
            if (p != null) {
                return p.getValue();
            }
        }
        return null;
    }
}
