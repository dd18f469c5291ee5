/*
 * Describes one client action as read from the SDK: its identity, localized display name and
 * tooltip, URLs, priority, the page-set and standalone modes it supports, and the actions linked
 * before and after it. Every getter except getID is declared to throw SDKException, so callers
 * must handle failures on each read.
 */
package com.torvevia.webutil.clientaction;

import com.crystaldecisions.sdk.exception.SDKException;

import java.util.Collection;
import java.util.Locale;

public interface IActionData {

    public int getID();

    /**
     * Only this and getTooltip take a Locale, so these two are the localized texts.
     */
    public String getDisplayName( Locale locale ) throws SDKException;

    public String getTitle() throws SDKException;

    public String getTooltip( Locale locale ) throws SDKException;

    public String getType() throws SDKException;

    public String getContextPath() throws SDKException;

    public String getUrl() throws SDKException;

    public String getIconUrl() throws SDKException;

    public String getHelpUrl() throws SDKException;

    public int getPriority() throws SDKException;

    public boolean isBulkActionAllowed() throws SDKException;

    public boolean isSinglePageActionSetSupported() throws SDKException;

    public boolean isMultiPageActionSetSupported() throws SDKException;

    public boolean isStandaloneSupported() throws SDKException;

    public boolean isTerminal() throws SDKException;

    public boolean isVisible() throws SDKException;

    /**
     * The collections are raw and untyped, so callers must cast their elements.
     */
    public Collection getNextActions() throws SDKException;

    public Collection getPreviousActions() throws SDKException;

    public String getPageType() throws SDKException;

    public String getKind() throws SDKException;

}
