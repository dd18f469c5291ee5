/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.torvevia.sdk.plugin.desktop.clientaction;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

import java.util.Collection;
import java.util.Locale;

/** What client actions and action sets have in common. */
public interface IClientActionCore extends IInfoObject {
    /** The ids (Integer) of the usages of this action. */
    Collection getUsages() throws SDKException;

    String getType() throws SDKException;

    String getContextPath() throws SDKException;

    String getUrl() throws SDKException;

    String getIconUrl() throws SDKException;

    String getHelpUrl() throws SDKException;

    String getDisplayName(Locale locale) throws SDKException;

    String getTooltip(Locale locale) throws SDKException;
}
