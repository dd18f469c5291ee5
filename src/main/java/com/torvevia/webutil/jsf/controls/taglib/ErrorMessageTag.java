package com.torvevia.webutil.jsf.controls.taglib;

import com.torvevia.webutil.jsf.controls.Util;
import com.torvevia.webutil.jsf.controls.components.UIErrorMessage;

import javax.faces.component.UIComponent;
import javax.faces.webapp.UIComponentTag;

/**
 * Tag handler for the Error Message custom component.
 */
public class ErrorMessageTag extends UIComponentTag
{
    /**
     * component type associated with this tag, should match components
     * registered with JSF
     */
    private final static String COMPONENT_TYPE = "com.torvevia.webutil.jsf.controls.ErrorMessage";

    /**
     * Get the renderer type for the component, which should match what is
     * registered WIth JSF
     */
    private final static String RENDERER_TYPE = "com.torvevia.webutil.jsf.controls.ErrorMessage";

	/**
	 * Raw tag text for the two styling attributes. They are null until a setter runs.
	 */
	private String m_styleClass = null;
	private String m_style = null;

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

    protected void setProperties(UIComponent component)
    {
        super.setProperties(component);
	    // The cast requires a UIErrorMessage. A component registered under another class fails
	    // here before any attribute is set.
	    UIErrorMessage comp = (UIErrorMessage)component;

	    // Both values are passed to Util unchanged, including null when the attribute was omitted.
	    Util.setAttributeValue(comp, "styleClass", m_styleClass);
	    Util.setAttributeValue(comp, "style", m_style);
    }

	public void setStyleClass(String styleClass)
	{
		m_styleClass = styleClass;
	}

	public void setStyle(String style)
	{
		m_style = style;
	}
}
