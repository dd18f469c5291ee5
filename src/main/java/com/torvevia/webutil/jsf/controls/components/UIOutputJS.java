/*
 * Builds the output text by treating the component's value as a MessageFormat pattern filled with
 * the values of its UIParameter children; with no such children, the value is returned
 * unformatted.
 */
package com.torvevia.webutil.jsf.controls.components;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.faces.component.UIOutput;
import javax.faces.component.UIParameter;

public class UIOutputJS extends UIOutput
{
    public static final String COMPONENT_FAMILY = "com.torvevia.webutil.jsf.controls.OutputJS";
    public static final String ATTR_VALUE = "value";

    public String getFamily()
    {
        return COMPONENT_FAMILY;
    }

    public String getStringToOutput()
    {
        List children = getChildren();
        
        // A null value gives an empty pattern, so the result is never null.
        String pattern = "";
        if (null != getValue())
        {
            pattern = getValue().toString();
        }
        
        ArrayList params = new ArrayList(children.size());
        for (Iterator iter = children.iterator(); iter.hasNext();)
        {
            Object curChild = iter.next();
            if (curChild instanceof UIParameter)
            {
                UIParameter param = (UIParameter)curChild;
                // Child order sets argument order, so the first UIParameter fills {0}.
                params.add(param.getValue());
            }
        }
        
        // Skipping MessageFormat here keeps single quotes and braces in plain script text literal.
        if (params.size() == 0)
        {
            return pattern;
        }
        else
        {
            return MessageFormat.format(pattern, params.toArray());
        }
    }
}
