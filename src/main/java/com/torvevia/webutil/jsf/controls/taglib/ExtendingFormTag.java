package com.torvevia.webutil.jsf.controls.taglib;

import com.torvevia.webutil.jsf.controls.Util;
import com.torvevia.webutil.jsf.controls.components.UIExtendingForm;

import javax.faces.component.UIComponent;
import javax.faces.webapp.UIComponentTag;

/**
 * Tag for the ExtendingForm
 */
public class ExtendingFormTag extends UIComponentTag
{

    /** Component type for the JSF component represented by this tag */
    private static final String COMPONENT_TYPE =
        "com.torvevia.webutil.jsf.controls.ExtendingForm";

    /** The renderer id for the JSF component represented by this tag */
    private static final String RENDERER_TYPE =
        "com.torvevia.webutil.jsf.controls.ExtendingForm";

	/**
	 * Raw tag text for paramsToKeep. It is null when the tag leaves the attribute out.
	 */
	private String m_paramsToKeep = null;

    /* (non-Javadoc)
     * @see javax.faces.webapp.UIComponentTag#getComponentType()
     */
    public String getComponentType()
    {
        return COMPONENT_TYPE;
    }

    /* (non-Javadoc)
     * @see javax.faces.webapp.UIComponentTag#getRendererType()
     */
    public String getRendererType()
    {
        return RENDERER_TYPE;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.faces.webapp.UIComponentTag#setProperties(javax.faces.component.UIComponent)
     */

    protected void setProperties(UIComponent component)
    {
        super.setProperties(component);
	    // The cast requires a UIExtendingForm, so a mismatched registration for COMPONENT_TYPE
	    // throws ClassCastException here.
	    UIExtendingForm comp = (UIExtendingForm)component;

	    // paramsToKeep is handed to Util as the unparsed string; any interpretation of its
	    // contents happens elsewhere.
	    Util.setAttributeValue(comp, "paramsToKeep", m_paramsToKeep);
    }

    /**
     * Set the attribute value for the paramsToKeep property
     *
     * @param paramsToKeep
     *          The value for the paramsToKeep property
     */
	public void setParamsToKeep(String paramsToKeep)
	{
		m_paramsToKeep = paramsToKeep;
	}
}
