/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.torvevia.sdk.plugin.desktop.clientaction.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoObject;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;
import com.torvevia.sdk.plugin.desktop.clientaction.IClientActionCore;

import java.util.Collection;
import java.util.Locale;

/**
 * The common base of the client action and client action set objects. Their settings are in the
 * SI_APPLIED_PROPERTIES bag; their usages are their parents in the relation ActionUsage-Action.
 */
public abstract class AbstractClientActionCore extends InfoObject implements IClientActionCore {
    protected SDKPropertyBag applied() {
        return bag("SI_APPLIED_PROPERTIES");
    }

    public Collection getUsages() throws SDKException {
        return store.relatedIds("ActionUsage-Action", getID(), false);
    }

    public String getType() throws SDKException {
        return applied().getString("SI_ACTION_TYPE");
    }

    public String getContextPath() throws SDKException {
        return applied().getString("SI_CONTEXT_PATH");
    }

    public String getUrl() throws SDKException {
        return applied().getString("SI_URL");
    }

    public String getIconUrl() throws SDKException {
        return applied().getString("SI_ICON_URL");
    }

    public String getHelpUrl() throws SDKException {
        return applied().getString("SI_HELP_URL");
    }

    public String getDisplayName(Locale locale) throws SDKException {
        return (String) ClientActionUtils.getLocalizedStringProp(applied().getProperty("SI_DISPLAY_NAME"), locale);
    }

    public String getTooltip(Locale locale) throws SDKException {
        return (String) ClientActionUtils.getLocalizedStringProp(applied().getProperty("SI_TOOLTIP"), locale);
    }
}
