package com.torvevia.webutil.jsf.controls;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.io.InputStream;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.el.ValueBinding;
import javax.faces.render.Renderer;
import javax.faces.webapp.UIComponentTag;

/**
 * Utility functions, mainly to help create value bindings for JSF components.
 */
public class Util
{
    /**
     * Cache the content of JS files
     */
    protected static final ConcurrentHashMap m_jsFileCache = new ConcurrentHashMap();

    /**
     * Create a new ValueBinding instance.
     * @param value The string representaion of the ValueBinding instance. 
     * @return A new ValueBinding instance.
     */
    public static ValueBinding createValueBinding(String value)
    {
        return FacesContext.getCurrentInstance().getApplication().createValueBinding(value);
    }

    /**
     * Sets the attribute value of the given UIComponent. If pass value is a value reference, a ValueBinding instance is set to the UIComponent attribute.
     * Otherwise a String is passed as the attribute value. 
     * @param component The UIComponent whose attribute needs to be set. 
     * @param key The name of the attribute.
     * @param value The attribute value.
     */
    public static void setAttributeValue(UIComponent component, String key, String value)
    {
        if (value != null)
        {
            if (UIComponentTag.isValueReference(value))
            {
                component.setValueBinding(key, Util.createValueBinding(value));
            }
            else
            {
                component.getAttributes().put(key, value);
            }
        }
    }

    /**
     * Sets the attribute value of the given UIComponent. If pass value is a value reference, a ValueBinding instance is set to the UIComponent attribute.
     * Otherwise a Boolean is passed as the attribute value. 
     * @param component The UIComponent whose attribute needs to be set. 
     * @param key The name of the attribute.
     * @param value The attribute value.
     */
    public static void setBooleanAttributeValue(UIComponent component, String key, String value)
    {
        if (value != null)
        {
            if (UIComponentTag.isValueReference(value))
            {
                component.setValueBinding(key, Util.createValueBinding(value));
            }
            else
            {
                component.getAttributes().put(key, Boolean.valueOf(value));
            }
        }
    }

    /**
     * Sets the attribute value of the given UIComponent. If pass value is a value reference, a ValueBinding instance is set to the UIComponent attribute.
     * Otherwise an Integer is passed as the attribute value. 
     * @param component The UIComponent whose attribute needs to be set. 
     * @param key The name of the attribute.
     * @param value The attribute value.
     */
    public static void setIntegerAttributeValue(UIComponent component, String key, String value)
    {
        if (value != null)
        {
            if (UIComponentTag.isValueReference(value))
            {
                component.setValueBinding(key, Util.createValueBinding(value));
            }
            else
            {
                component.getAttributes().put(key, Integer.valueOf(value));
            }
        }
    }

    /**
     * Fetch the value for the given String attribute of the component
     * 
     * @param component The {@link UIComponent} whose attribute is being fetched.
     * @param attribute The attribute to be fetched.
     * @return The String value of the attribute; null if not found
     */
    public static String getRendererAttribute(UIComponent component, String attribute)
    {
        ValueBinding vb = component.getValueBinding(attribute);
        if (null != vb)
        {
            String value = (String) vb.getValue(FacesContext.getCurrentInstance());
            if (null != value)
            {
                return value;
            }
        }
        return (String) component.getAttributes().get(attribute);
    }

    /**
     * Fetch the value for the given Integer attribute of the component
     * 
     * @param component The {@link UIComponent} whose attribute is being fetched.
     * @param attribute The attribute to be fetched.
     * @return The Integer value of the attribute; null if not found
     */
    public static Integer getRendererIntegerAttribute(UIComponent component, String attribute)
    {
        ValueBinding vb = component.getValueBinding(attribute);
        if (null != vb)
        {
            Integer value = (Integer) vb.getValue(FacesContext.getCurrentInstance());
            if (null != value)
            {
                return value;
            }
        }
        return (Integer) component.getAttributes().get(attribute);
    }

    /**
     * Fetch the value for the given Boolean attribute of the component
     * 
     * @param component The {@link UIComponent} whose attribute is being fetched.
     * @param attribute The attribute to be fetched.
     * @return The Boolean value of the attribute; null if not found
     */
    public static Boolean getRendererBooleanAttribute(UIComponent component, String attribute)
    {
        ValueBinding vb = component.getValueBinding(attribute);
        if (null != vb)
        {
            Boolean value = (Boolean) vb.getValue(FacesContext.getCurrentInstance());
            if (null != value)
            {
                return value;
            }
        }
        return (Boolean) component.getAttributes().get(attribute);
    }
    
    /**
     * Renders JS file to the response output stream, caching its content after the first read.
     * 
     * @param writer The writer the file content is written to
     * @param renderer The renderer whose class loader loads the resource
     * @param resourceId The name of the JS resource
     * @throws IOException
     */
    public static void renderJSFile(ResponseWriter writer, Renderer renderer, String resourceId) throws IOException
    {
        String result = (String)m_jsFileCache.get(resourceId);
        if (null == result)
        {
            StringBuffer resultBuffer = new StringBuffer();
            byte[] buffer = new byte[1024];
            InputStream js = renderer.getClass().getClassLoader().getResourceAsStream(resourceId);
            try {
                while (true) {
                    int lenRead = js.read(buffer);
                    if (-1 == lenRead) {
                        break;
                    }
                    resultBuffer.append(new String(buffer, 0, lenRead, "ISO-8859-1"));
                }
            } finally {
                js.close();
            }
            result = resultBuffer.toString();
            m_jsFileCache.put(resourceId, result);
        }
        writer.write(result);
    }
}
