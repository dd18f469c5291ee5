package com.torvevia.webutil.clientaction;

import com.torvevia.sdk.plugin.desktop.clientactionset.IClientActionSet;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;

import java.io.Serializable;
import java.util.Locale;

/**
 * ActionSequenceActionSet is used to access IClientActionSet properties.  Properties declared in IClientActionSet 
 *  cannot be set using this interface and there are no methods for setting property values.
 */
public class ActionSequenceActionSet implements Serializable
{
	private IProperties m_propertyBag = null;

	/**
	 * Keeps the given bag itself, which is what store() wrote, so all getters read the stored
	 * values.
	 */
	public ActionSequenceActionSet( IProperties a_propertyBag )
	{
		m_propertyBag = a_propertyBag;
	}

	/**
	 * Class constructor populates public properties by converting an IClientActionSet object.
	 * 
	 * @param a_clientActionSet
	 * @param a_locale
	 * @throws SDKException
	 */
	public ActionSequenceActionSet( IClientActionSet a_clientActionSet, Locale a_locale ) throws SDKException
	{
		// Display name and tooltip are taken for a_locale at construction time; the getters return
		// those values whatever locale is current later.
		m_propertyBag = new SDKPropertyBag();
		m_propertyBag.setProperty( PropertyIDs.SI_ID, a_clientActionSet.getID() );
		m_propertyBag.setProperty( PropertyIDs.SI_CONTEXT_PATH, a_clientActionSet.getContextPath() );
		m_propertyBag.setProperty( PropertyIDs.SI_DISPLAY_NAME, a_clientActionSet.getDisplayName( a_locale ) );
		m_propertyBag.setProperty( PropertyIDs.SI_HELP_URL, a_clientActionSet.getHelpUrl() );
		m_propertyBag.setProperty( PropertyIDs.SI_URL, a_clientActionSet.getUrl() );
		m_propertyBag.setProperty( PropertyIDs.SI_ICON_URL, a_clientActionSet.getIconUrl() );
		m_propertyBag.setProperty( PropertyIDs.SI_TOOLTIP, a_clientActionSet.getTooltip( a_locale ) );
		m_propertyBag.setProperty( PropertyIDs.SI_PAGE_TYPE, a_clientActionSet.getPageType() );
		m_propertyBag.setProperty( PropertyIDs.SI_TYPE, a_clientActionSet.getType() );
	}

	/**
	 * Returns the context path of the action set.
	 * @return
	 * @throws SDKException
	 */
	public String getContextPath() throws SDKException
	{
		return m_propertyBag.getString( PropertyIDs.SI_CONTEXT_PATH );
	}

	/**
	 * Returns the action set display name for the given locale.
	 * @return
	 * @throws SDKException
	 */
	public String getDisplayName() throws SDKException
	{
		return m_propertyBag.getString( PropertyIDs.SI_DISPLAY_NAME );
	}

	/**
	 * Returns the help URL when defined.
	 * @return
	 * @throws SDKException
	 */
	public String getHelpUrl() throws SDKException
	{
		return m_propertyBag.getString( PropertyIDs.SI_HELP_URL );
	}

	/**
	 * The action set's object id in Business Objects Enterprise.
	 * @return
	 */
	public int getId()
	{
		// Unlike the other getters, this declares no SDKException.
		return m_propertyBag.getInt( PropertyIDs.SI_ID );
	}

	/**
	 * Returns the icon URL when defined.
	 * @return
	 * @throws SDKException
	 */
	public String getIconUrl() throws SDKException
	{
		return m_propertyBag.getString( PropertyIDs.SI_ICON_URL );
	}

	/**
	 * Returns the page type declared for the action set.
	 * @return
	 * @throws SDKException
	 */
	public String getPageType() throws SDKException
	{
		return m_propertyBag.getString( PropertyIDs.SI_PAGE_TYPE );
	}

	/**
	 * Returns the tooltip when defined.
	 * @return
	 * @throws SDKException
	 */
	public String getTooltip() throws SDKException
	{
		return m_propertyBag.getString( PropertyIDs.SI_TOOLTIP );
	}

	/**
	 * Returns the action set type when defined.
	 * @return
	 * @throws SDKException
	 */
	public String getType() throws SDKException
	{
		return m_propertyBag.getString( PropertyIDs.SI_TYPE );
	}

	/**
	 * Returns the URL when defined.
	 * 
	 * @return
	 * @throws SDKException
	 */
	public String getUrl() throws SDKException
	{
		return m_propertyBag.getString( PropertyIDs.SI_URL );
	}

	/**
	 * Returns the live bag, not a copy. store() writes it into the delta store, and the
	 * single-argument constructor reads it back, so both must use the same keys.
	 */
	public IProperties getProperties()
	{
		return m_propertyBag;
	}

}
