package com.torvevia.webutil.jsf.controls.components;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.faces.component.UIComponentBase;
import javax.faces.component.UIParameter;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * <p>
 * Takes attributes and allows them to be specified as children of this element.
 * </p>
 * 
 */
public class UIExtendingForm extends UIComponentBase
{
    public static final String COMPONENT_FAMILY = "com.torvevia.webutil.jsf.controls.ExtendingForm";
    public static final String ATTR_PARAMS_TO_KEEP = "paramsToKeep";
    
    protected String m_paramsToKeep = null;
    protected boolean m_paramsToKeepSet = false;
    public static final String PARAM_ALL = "*";

    public String getFamily()
    {
        return ( COMPONENT_FAMILY );
    }

    /**
     * Returns a list of all <code>UIParameters</code> that are direct children of this
     * component.
     * @return A list of all <code>UIParameters</code> that are direct children of this
     * component.
     */
    public List getParameters()
    {
        // Create a list large enough to store all the children
        ArrayList result = new ArrayList(getChildCount());
        List children = getChildren();
        for (Iterator iter = children.iterator(); iter.hasNext();)
        {
            Object child = iter.next();
            if (child instanceof UIParameter)
            {
                UIParameter childParam = (UIParameter)child;
                // Throw an IllegalArgumentException if a paramName of '*' is encountered
                if (PARAM_ALL.equals(childParam.getName().trim()))
                {
                    throw new IllegalArgumentException(PARAM_ALL);
                }
                result.add(childParam);
            }
        }
        // Shrink the size of the list back down to a manageable size
        result.trimToSize();

        return result;
    }

    /**
     * Returns a list of the parameter names that should be kept over from the request to 
     * the form submission.
     * @return a list of the parameter names that should be kept over from the request to 
     * the form submission.
     * @throws IllegalArgumentException if "*" is listed in the paramsToKeep attribute along with other parameter
     * names.  This keyword is only used for singular configuration.
     */
    public List getParametersToKeep()
    {
        String paramsToKeepString = getParamsToKeep();
        if (null == paramsToKeepString || 0 == paramsToKeepString.length())
        {
            // Don't add any parameters
            return(new ArrayList(0));
        }
        // Parse the paramsToKeep list
        String[] paramsToKeep = paramsToKeepString.split(",");
        ArrayList result = new ArrayList(paramsToKeep.length);
        for (int i = 0; i < paramsToKeep.length; ++i)
        {
            String param = paramsToKeep[i];
            String trimmed = param.trim();
            // If we detect the "*" wild-card in the paramsToKeep, throw an IllegalArgumentException
            if (PARAM_ALL.equals(trimmed) && (paramsToKeep.length != 1))
            {
                throw new IllegalArgumentException(PARAM_ALL);
            }
            result.add(trimmed);
        }
        return result;
    }

    /**
     * Fetch the paramsToKeep attribute.  This attribute can be specified using a ValueBinding or static
     * attribute setting.
     * @return a list of the parameter names that should be kept over from the request to 
     * the form submission.
     * @see #getParametersToKeep()
     */
    public String getParamsToKeep()
    {
        if (m_paramsToKeepSet)
        {
            return(m_paramsToKeep);
        }
        else
        {
            ValueBinding vb = getValueBinding(ATTR_PARAMS_TO_KEEP);
            if (null != vb)
            {
                String value = (String)vb.getValue(getFacesContext());
                if (null != value)
                {
                    return(value);
                }
            }
            return(m_paramsToKeep);
        }
    }

    /**
     * Setter for the paramsToKeep attribute.
     * @param paramsToKeep comma-separated list of parameters to keep.
     */
    public void setParamsToKeep(String paramsToKeep)
    {
        m_paramsToKeepSet = true;
        m_paramsToKeep = paramsToKeep;
    }

    public Object saveState(FacesContext context)
    {
        return new Object[] { super.saveState(context), m_paramsToKeep, Boolean.valueOf(m_paramsToKeepSet) };
    }

    public void restoreState(FacesContext context, Object state)
    {
        Object[] values = (Object[]) state;
        super.restoreState(context, values[0]);
        m_paramsToKeep = (String) values[1];
        m_paramsToKeepSet = ((Boolean) values[2]).booleanValue();
    }
}
