/*
 * Presents one client action as an element of an action sequence. Every value lives in a single
 * IProperties bag, and each getter reads it straight from the bag by property ID. The bag is
 * either handed in by the caller or filled by one of two constructors, which copy the same fields
 * from an IActionData or an IClientAction and resolve the display name and tooltip for a given
 * locale. The getEffective* methods return the stored base values. The set-position methods write
 * the previous and next IDs back into the same bag, so later reads see the new links.
 */
package com.torvevia.webutil.clientaction;

import com.torvevia.sdk.plugin.desktop.clientaction.IClientAction;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;

import java.io.Serializable;
import java.util.Locale;

/**
 * All state is kept in m_propertyBag, so there are no other fields to keep in step with it when a
 * property is added.
 */
public class ActionSequenceElement implements IActionSequenceElement, Serializable {

    /**
     * The getters never cache a value, so a change made to this bag is seen by the very next
     * getter call.
     */
    private IProperties m_propertyBag = null;

    /**
     * Keeps a reference to the given bag without copying it, so this element and the caller share
     * one object. The two set-position methods write into the caller's bag, and changes the caller
     * makes show up in the getters.
     */
    public ActionSequenceElement(IProperties propertyBag) {
        this.m_propertyBag = propertyBag;
    }

    /**
     * Builds a new SDKPropertyBag from an IActionData. Only the display name and tooltip depend on
     * loc; every other value is stored as returned. The previous and next set IDs are not written
     * here, so they appear in the bag only once a set method stores them.
     */
    public ActionSequenceElement(IActionData actionData, Locale loc) throws SDKException {
        m_propertyBag = new SDKPropertyBag();
        m_propertyBag.setProperty(PropertyIDs.SI_ID, actionData.getID());
        m_propertyBag.setProperty(PropertyIDs.SI_CONTEXT_PATH, actionData.getContextPath());
        m_propertyBag.setProperty(PropertyIDs.SI_DISPLAY_NAME, actionData.getDisplayName(loc));
        m_propertyBag.setProperty(PropertyIDs.SI_HELP_URL, actionData.getHelpUrl());
        m_propertyBag.setProperty(PropertyIDs.SI_URL, actionData.getUrl());
        m_propertyBag.setProperty(PropertyIDs.SI_MP_ACTIONSET_SUPPORTED, actionData.isMultiPageActionSetSupported());
        m_propertyBag.setProperty(PropertyIDs.SI_SP_ACTIONSET_SUPPORTED, actionData.isSinglePageActionSetSupported());
        m_propertyBag.setProperty(PropertyIDs.SI_STANDALONE_SUPPORTED, actionData.isStandaloneSupported());
        m_propertyBag.setProperty(PropertyIDs.SI_ICON_URL, actionData.getIconUrl());
        m_propertyBag.setProperty(PropertyIDs.SI_TOOLTIP, actionData.getTooltip(loc));
        m_propertyBag.setProperty(PropertyIDs.SI_IS_VISIBLE, actionData.isVisible());
        m_propertyBag.setProperty(PropertyIDs.SI_IS_TERMINAL, actionData.isTerminal());
        m_propertyBag.setProperty(PropertyIDs.SI_BULK_ACTION_ALLOWED, actionData.isBulkActionAllowed());
        m_propertyBag.setProperty(PropertyIDs.SI_ACTION_TYPE, actionData.getType());
    }

    /**
     * Same mapping as the IActionData constructor, reading from an IClientAction instead. An
     * SDKException raised while reading or storing any value propagates, and no element is
     * created.
     */
    public ActionSequenceElement(IClientAction clientAction, Locale loc) throws SDKException {
        m_propertyBag = new SDKPropertyBag();
        m_propertyBag.setProperty(PropertyIDs.SI_ID, clientAction.getID());
        m_propertyBag.setProperty(PropertyIDs.SI_CONTEXT_PATH, clientAction.getContextPath());
        m_propertyBag.setProperty(PropertyIDs.SI_DISPLAY_NAME, clientAction.getDisplayName(loc));
        m_propertyBag.setProperty(PropertyIDs.SI_HELP_URL, clientAction.getHelpUrl());
        m_propertyBag.setProperty(PropertyIDs.SI_URL, clientAction.getUrl());
        m_propertyBag.setProperty(PropertyIDs.SI_MP_ACTIONSET_SUPPORTED, clientAction.isMultiPageActionSetSupported());
        m_propertyBag.setProperty(PropertyIDs.SI_SP_ACTIONSET_SUPPORTED, clientAction.isSinglePageActionSetSupported());
        m_propertyBag.setProperty(PropertyIDs.SI_STANDALONE_SUPPORTED, clientAction.isStandaloneSupported());
        m_propertyBag.setProperty(PropertyIDs.SI_ICON_URL, clientAction.getIconUrl());
        m_propertyBag.setProperty(PropertyIDs.SI_TOOLTIP, clientAction.getTooltip(loc));
        m_propertyBag.setProperty(PropertyIDs.SI_IS_VISIBLE, clientAction.isVisible());
        m_propertyBag.setProperty(PropertyIDs.SI_IS_TERMINAL, clientAction.isTerminal());
        m_propertyBag.setProperty(PropertyIDs.SI_BULK_ACTION_ALLOWED, clientAction.isBulkActionAllowed());
        m_propertyBag.setProperty(PropertyIDs.SI_ACTION_TYPE, clientAction.getType());
        m_propertyBag.setProperty(PropertyIDs.SI_BULK_ACTION_ALLOWED, clientAction.isBulkActionAllowed());
    }

    /**
     * @see IActionSequenceElement#getProperties()
     */
    public IProperties getProperties() {
        // Returns the live bag, not a copy, so a caller that changes it changes this element too.
        return m_propertyBag;
    }
    /**
     * @see IActionSequenceElement#getId()
     */
    public int getId() {
        return m_propertyBag.getInt(PropertyIDs.SI_ID);
    }

    /**
     * @see IActionSequenceElement#getContextPath()
     */
    public String getContextPath() {
        return m_propertyBag.getString(PropertyIDs.SI_CONTEXT_PATH);
    }

    /**
     * @see IActionSequenceElement#getEffectiveContextPath()
     */
    public String getEffectiveContextPath() {
        // No separate effective value is stored, so this gives exactly what getContextPath
        // returns.
        return getContextPath();
    }

    /**
     * @see IActionSequenceElement#setEffectiveContextPath(String)
     */
    public void setEffectiveContextPath(String effectiveContextPath) {
        // do nothing for now
    }

    /**
     * @see IActionSequenceElement#getDisplayName()
     */
    public String getDisplayName() {
        return m_propertyBag.getString(PropertyIDs.SI_DISPLAY_NAME);
    }

    /**
     * @see IActionSequenceElement#getEffectiveDisplayName()
     */
    public String getEffectiveDisplayName() {
        return getDisplayName();
    }

    /**
     * @see IActionSequenceElement#setEffectiveDisplayName(String)
     */
    public void setEffectiveDisplayName(String name) {
        // do nothing for now
    }

    /**
     * @see IActionSequenceElement#getHelpUrl()
     */
    public String getHelpUrl() {
        return m_propertyBag.getString(PropertyIDs.SI_HELP_URL);
    }

    /**
     * @see IActionSequenceElement#getEffectiveHelpUrl()
     */
    public String getEffectiveHelpUrl() {
        return getHelpUrl();
    }

    /**
     * @see IActionSequenceElement#setEffectiveHelpUrl(String)
     */
    public void setEffectiveHelpUrl(String helpUrl) {
        // do nothing for now
    }

    /**
     * @see IActionSequenceElement#getUrl()
     */
    public String getUrl() {
        return m_propertyBag.getString(PropertyIDs.SI_URL);
    }

    /**
     * @see IActionSequenceElement#isContextSupported(String)
     */
    public boolean isContextSupported(String context) {
        // Matches the context string against the three ActionHelper context types and answers with
        // the matching support flag. For example, a context equal to the singlepage type returns
        // isSpActionSetSupported(). The test runs as type.equals(context), so a null context
        // matches none of the branches.
        if (ActionHelper.CONTEXT_TYPES.standalone.toString().equals(context)) {
            return isStandaloneSupported();
        }
        else if (ActionHelper.CONTEXT_TYPES.singlepage.toString().equals(context)) {
            return isSpActionSetSupported();
        }
        else if (ActionHelper.CONTEXT_TYPES.multipage.toString().equals(context)) {
            return isMpActionSetSupported();
        }
        // Any other string falls through to false, including null or a value that differs from a
        // type only by letter case.
        return false;
    }

    /**
     * @see IActionSequenceElement#isMpActionSetSupported()
     */
    public boolean isMpActionSetSupported() {
        return m_propertyBag.getBoolean(PropertyIDs.SI_MP_ACTIONSET_SUPPORTED);
    }

    /**
     * @see IActionSequenceElement#isSpActionSetSupported()
     */
    public boolean isSpActionSetSupported() {
        return m_propertyBag.getBoolean(PropertyIDs.SI_SP_ACTIONSET_SUPPORTED);
    }

    /**
     * @see IActionSequenceElement#isStandaloneSupported()
     */
    public boolean isStandaloneSupported() {
        return m_propertyBag.getBoolean(PropertyIDs.SI_STANDALONE_SUPPORTED);
    }

    /**
     * @see IActionSequenceElement#isVisible()
     */
    public boolean isVisible() {
        return m_propertyBag.getBoolean(PropertyIDs.SI_IS_VISIBLE);
    }

    /**
     * @see IActionSequenceElement#isTerminal()
     */
    public boolean isTerminal() {
        return m_propertyBag.getBoolean(PropertyIDs.SI_IS_TERMINAL);
    }

    /**
     * @see IActionSequenceElement#getNextActionInChainId()
     */
    public int getNextActionInChainId() {
        return 0;
    }

    /**
     * @see IActionSequenceElement#getNextActionInSetId()
     */
    public int getNextActionInSetId() {
        // Reads the value written by setNextActionInSetId. The constructors do not store this ID,
        // so before that call the result depends on how the bag's getInt treats a missing
        // property.
        return m_propertyBag.getInt(PropertyIDs.SI_NEXT_ACTION_IN_SET_ID);
    }

    /**
     * @see IActionSequenceElement#getPreviousActionInSetId()
     */
    public int getPreviousActionInSetId() {
        return m_propertyBag.getInt(PropertyIDs.SI_PREVIOUS_ACTION_IN_SET_ID);
    }

    /**
     * @see IActionSequenceElement#getPreviousActionInChainId()
     */
    public int getPreviousActionInChainId() {
        return 0;
    }

    /**
     * @see IActionSequenceElement#setPreviousActionInSetId(int)
     */
    public void setPreviousActionInSetId(int previousActionInSetId) {
        // The link is stored in the bag rather than in a field, so it travels with
        // getProperties(). For a bag passed to the constructor, it also lands in the caller's bag.
        m_propertyBag.setProperty(PropertyIDs.SI_PREVIOUS_ACTION_IN_SET_ID, previousActionInSetId);
    }

    /**
     * @see IActionSequenceElement#setNextActionInSetId(int)
     */
    public void setNextActionInSetId(int nextActionInSetId) {
        m_propertyBag.setProperty(PropertyIDs.SI_NEXT_ACTION_IN_SET_ID, nextActionInSetId);
    }

    /**
     * @see IActionSequenceElement#getEffectiveIconUrl()
     */
    public String getEffectiveIconUrl() {
        return getIconUrl();
    }

    /**
     * @see IActionSequenceElement#setEffectiveIconUrl(String)
     */
    public void setEffectiveIconUrl(String effectiveIconUrl) {
    }

    /**
     * @see IActionSequenceElement#getIconUrl()
     */
    public String getIconUrl() {
        return m_propertyBag.getString(PropertyIDs.SI_ICON_URL);
    }

    /**
     * @see IActionSequenceElement#getEffectiveTooltip()
     */
    public String getEffectiveTooltip() {
        // The tooltip was resolved for the locale given at construction, so this returns that
        // stored text rather than re-localising it.
        return getTooltip();
    }

    /**
     * @see IActionSequenceElement#setEffectiveTooltip(String)
     */
    public void setEffectiveTooltip(String tooltip) {
    }

    /**
     * @see IActionSequenceElement#getTooltip()
     */
    public String getTooltip() {
        return m_propertyBag.getString(PropertyIDs.SI_TOOLTIP);
    }

    /**
     * @see IActionData#getType()
     */
    public String getType() {
        // Both copying constructors store the type under SI_ACTION_TYPE; for a wrapped bag, this
        // is whatever that bag holds under the key.
        return m_propertyBag.getString(PropertyIDs.SI_ACTION_TYPE);
    }
}
