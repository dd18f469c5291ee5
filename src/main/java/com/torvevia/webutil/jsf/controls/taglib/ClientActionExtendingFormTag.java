package com.torvevia.webutil.jsf.controls.taglib;

import com.torvevia.webutil.jsf.controls.Util;

import javax.faces.component.UIComponent;
import javax.faces.webapp.UIComponentTag;

/**
 * Tag for the ClientActionExtendingForm
 */
public class ClientActionExtendingFormTag extends UIComponentTag
{

    /** Component type for the JSF component represented by this tag */
    private static final String COMPONENT_TYPE =
        "com.torvevia.webutil.jsf.controls.ClientActionExtendingForm";

    /** The renderer id for the JSF component represented by this tag */
    private static final String RENDERER_TYPE =
        "com.torvevia.webutil.jsf.controls.ClientActionExtendingForm";

    /**
     * Both hold raw tag text and stay null unless the matching setter runs. setProperties hands
     * them to Util unchanged.
     */
    private String m_actionParamMap;
    private String m_renderAsHiddenInputs;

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
        // The base properties must be applied first; the two form attributes are layered on top.
        super.setProperties(component);

        // actionParamMap is passed as the raw string. renderAsHiddenInputs goes through the
        // boolean helper, so it is converted there and not in this tag.
        Util.setAttributeValue(component, "actionParamMap", m_actionParamMap);
        Util.setBooleanAttributeValue(
            component,
            "renderAsHiddenInputs",
            m_renderAsHiddenInputs);
    }

    /**
     * Set the attribute value for the actionParamMap property
     *
     * @param actionParamMap
     *          The value for the actionParamMap property
     */
    public void setActionParamMap(String actionParamMap)
    {
        m_actionParamMap = actionParamMap;
    }

    /**
     * Set the attribute value for the renderAsHiddenInputs property
     *
     * @param renderAsHiddenInputs
     *          The value for the renderAsHiddenInputs property
     */
    public void setRenderAsHiddenInputs(String renderAsHiddenInputs)
    {
        m_renderAsHiddenInputs = renderAsHiddenInputs;
    }
}
