package com.torvevia.webutil.jsf.controls.components;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponentBase;
import javax.faces.component.UIParameter;
import javax.faces.el.ValueBinding;

public class UIClientActionExtendingForm extends UIComponentBase
{
    public static final String COMPONENT_FAMILY = "com.torvevia.webutil.jsf.controls.ClientActionExtendingForm";
    public static final String ATTR_ACTION_PARAM_MAP = "actionParamMap";
    public static final String ATTR_RENDER_AS_HIDDEN_INPUTS = "renderAsHiddenInputs";    

    public String getFamily()
    {
        return ( COMPONENT_FAMILY );
    }

    /**
     * Returns a list of all <code>UIParameters</code> that are direct children
     * of this component.
     * 
     * @return A list of all <code>UIParameters</code> that are direct children
     *         of this component.
     */
    public List getParameters()
    {
        // Create a list large enough to store all the children
        ArrayList result = new ArrayList(getChildCount());
        List children = getChildren();
        Iterator iter = children.iterator();
        while (iter.hasNext())
        {
            Object child = iter.next();
            if (child instanceof UIParameter)
            {
                UIParameter childParam = (UIParameter) child;
                result.add(childParam);
            }
        }
        // Shrink the size of the list back down to a manageable size
        result.trimToSize();

        return result;
    }
    
    /**
     * Returns a map of client action parameter values. Values specified here 
     * will override any <code>UIParameter</code> values with the same key.
     * Note that only <code>String</code> keys and <code>String</code> values
     * should be added to this map as the renderer will attempt to read
     * client action values out as <code>String</code> values. 
     * 
     * @return A map of client action parameter values or <code>null</code> if 
     *         this component doesn't specify any client action parameter 
     *         values.
     */
    public Map getActionParamMap()
    {
        ValueBinding vb = getValueBinding(ATTR_ACTION_PARAM_MAP);
        if (null != vb)
        {
            Map value = (Map) vb.getValue(getFacesContext());
            if (null != value)
            {
                return value;
            }
        }
        
        return null;
    }
    
    /**
     * Returns a value indicating whether client action values should be rendered
     * as hidden input values. If this method returns <code>false</code>
     * the values will be rendered as additional URL parameters.
     * 
     * <p>Defaults to <code>true</code> if this attribute is not specified on the
     * component object or its value is <code>null</code>.</p>
     * 
     * @return Whether or not client action values should be rendered as hidden 
     *         inputs or anchor parameters.
     */
    public Boolean isRenderAsHiddenInputs()
    {
        Boolean value = null;
        
        ValueBinding vb = getValueBinding(ATTR_RENDER_AS_HIDDEN_INPUTS);
        if (null != vb)
        {
            value = (Boolean) vb.getValue(getFacesContext());
        }
        else
        {
            value = (Boolean) getAttributes().get(ATTR_RENDER_AS_HIDDEN_INPUTS);
        }
        
        return ((null == value) ? Boolean.TRUE : value);
    }
}
