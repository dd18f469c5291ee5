package com.torvevia.webutil.jsf.controls.taglib;

import com.torvevia.webutil.jsf.controls.Util;
import com.torvevia.webutil.jsf.controls.components.UIOutputJS;

import javax.faces.component.UIComponent;
import javax.faces.webapp.UIComponentTag;

/**
 * Tag handler for the OutputJS custom component.
 *
 * @see UIOutputJS
 */
public class OutputJSTag extends UIComponentTag
{
  /**
  * component type associated with this tag, should match components
  * registered with JSF
  */
  private final static String componentType =
     "com.torvevia.webutil.jsf.controls.OutputJS";

  /**
  * Get the renderer type for the component, which should match what is
  * registered WIth JSF
  */
  private final static String rendererType =
      "com.torvevia.webutil.jsf.controls.OutputJS";

  /**
   * The substitution script text from the tag, or null when no value attribute is given.
   */
  private String m_value = null;

  /*
   * (non-Javadoc)
   * @see javax.faces.webapp.UIComponentTag#getRendererType()
   */
  public String getRendererType()
  {
    return rendererType;
  }

  /*
   * (non-Javadoc)
   * @see javax.faces.webapp.UIComponentTag#getComponentType()
   */
  public String getComponentType()
  {
    return componentType;
  }


  /**
   *Sets the substitution script
   *
   * @param value
   */
  public void setValue(String value)
  {
    m_value = value;
  }

  /*
   * (non-Javadoc)
   * @see javax.faces.webapp.UIComponentTag#setProperties(javax.faces.component.UIComponent)
   */
  protected void setProperties(UIComponent component)
  {
    super.setProperties(component);
    UIOutputJS comp = (UIOutputJS)component;

    // The script goes under the standard "value" attribute name, passed to Util exactly as written
    // in the tag.
    Util.setAttributeValue(component, "value", m_value);

  }

}
