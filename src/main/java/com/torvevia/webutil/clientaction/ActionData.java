/*
 * Presents a client action's stored properties through IActionData getters. The constructor pulls
 * the nested SI_APPLIED_PROPERTIES bag once; most getters read that bag, while ID, kind and title
 * come from the outer bag. Display name and tooltip are resolved per locale, and the URL gets a
 * session-initialisation query flag appended.
 */
package com.torvevia.webutil.clientaction;

import com.torvevia.sdk.plugin.desktop.clientaction.internal.ClientActionUtils;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.Locale;

/**
 * Read-only view of the properties of a ClientAction or ClientActionSet object.
 */

public class ActionData implements IActionData
{
	private IProperties m_properties = null;
	private IProperties m_appliedProperties = null;
	
	/**
	 * constructor
	 * @param properties
	 * 	properties of a ClientAction or ClientActionSet object,
	 * 	including SI_APPLIED_PROPERTIES
	 */
	public ActionData(IProperties properties)
	{
		m_properties = properties;
		// Extracted once and kept; every getter other than getID, getKind and getTitle reads this
		// nested bag rather than the outer one.
		m_appliedProperties = (IProperties)m_properties.getProperty(PropertyIDs.SI_APPLIED_PROPERTIES).getValue();
	}
	
	public String getContextPath() throws SDKException
	{
		return m_appliedProperties.getString(PropertyIDs.SI_CONTEXT_PATH);
	}
	
	public String getDisplayName(Locale locale) throws SDKException
	{
		return (String)ClientActionUtils.getLocalizedStringProp(m_appliedProperties.getProperty(PropertyIDs.SI_DISPLAY_NAME), locale);
	}
	
	public String getHelpUrl() throws SDKException
	{
		return m_appliedProperties.getString(PropertyIDs.SI_HELP_URL);
	}
	
	public int getID()
	{
		// Unlike the other getters this declares no SDKException, so callers need not handle one
		// here.
		return m_properties.getInt(PropertyIDs.SI_ID);
	}
	
	public String getIconUrl() throws SDKException
	{
		return m_appliedProperties.getString(PropertyIDs.SI_ICON_URL);
	}
	
	/* (non-Javadoc)
	 * @see com.torvevia.webutil.clientaction.IActionData#getKind()
	 */
	public String getKind() throws SDKException
	{
		return m_properties.getString(PropertyIDs.SI_KIND);
	}
	
	/**
	 * Always returns a new empty list; neither this nor getPreviousActions reads any property.
	 */
	public java.util.Collection getNextActions() throws SDKException
	{
		return new java.util.ArrayList();
	}
	
	public String getPageType() throws SDKException
	{
		return m_appliedProperties.getString(PropertyIDs.SI_PAGE_TYPE);
	}
	
	public java.util.Collection getPreviousActions() throws SDKException
	{
		return new java.util.ArrayList();
	}
	
	public int getPriority() throws SDKException
	{
		return m_appliedProperties.getInt(PropertyIDs.SI_PRIORITY);
	}
	
	public String getTitle() throws SDKException
	{
		// Title is the object's SI_NAME from the outer bag, not a localized value.
		return m_properties.getString(PropertyIDs.SI_NAME);
	}
	
	public String getTooltip(Locale locale) throws SDKException
	{
		// The whole tooltip property goes to ClientActionUtils to pick the text for the locale, as
		// with getDisplayName; the result is cast to String.
		return (String)ClientActionUtils.getLocalizedStringProp(m_appliedProperties.getProperty(PropertyIDs.SI_TOOLTIP), locale);
	}
	
	public String getType() throws SDKException
	{
		return m_appliedProperties.getString(PropertyIDs.SI_ACTION_TYPE);
	}
	
	public String getUrl() throws SDKException
	{
		String siUrl = m_appliedProperties.getString(PropertyIDs.SI_URL);
		
		// Null or empty URLs come back unchanged, so the flag is never appended to an absent URL.
		if((siUrl == null) || "".equals(siUrl))
			return siUrl;
			
		StringBuffer url = new StringBuffer(siUrl);
		// ActionHelper picks the separator from the URL text built so far; the result is always
		// siUrl, that separator, then cafWebSesInit=true.
		url.append(ActionHelper.getQueryStrSep(url.toString()));
		url.append("cafWebSesInit");
		url.append("=true");
		
		return url.toString();
	}
	
	public boolean isBulkActionAllowed() throws SDKException
	{
		return m_appliedProperties.getBoolean(PropertyIDs.SI_BULK_ACTION_ALLOWED);
	}
	
	public boolean isMultiPageActionSetSupported() throws SDKException
	{
		return m_appliedProperties.getBoolean(PropertyIDs.SI_MP_ACTIONSET_SUPPORTED);
	}
  
  public boolean isSinglePageActionSetSupported() throws SDKException
	{
		return m_appliedProperties.getBoolean(PropertyIDs.SI_SP_ACTIONSET_SUPPORTED);
	}
	
	public boolean isStandaloneSupported() throws SDKException
	{
		return m_appliedProperties.getBoolean(PropertyIDs.SI_STANDALONE_SUPPORTED);
	}
	
	public boolean isTerminal() throws SDKException
	{
		return m_appliedProperties.getBoolean(PropertyIDs.SI_IS_TERMINAL);
	}
	
	public boolean isVisible() throws SDKException
	{
		return m_appliedProperties.getBoolean(PropertyIDs.SI_IS_VISIBLE);
	}
}
