package com.torvevia.webutil.jsf.controls.components;

import com.torvevia.webutil.Encoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponentBase;
import javax.faces.component.UIMessages;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletResponse;

public class UIErrorMessage extends UIComponentBase
{
    public static final String COMPONENT_FAMILY = "com.torvevia.webutil.jsf.controls.ErrorMessage";
    public static final String ATTR_STYLE_CLASS = "styleClass";
    public static final String ATTR_STYLE = "style";
    protected static final String PARAM_ERROR_MESSAGE = "BOBJ_ERRORMESSAGE_ERRTEXT";

    public String getFamily()
    {
        return (COMPONENT_FAMILY);
    }

    public void encodeBegin(FacesContext context) throws IOException
    {
        // This is where I add a message from the request parameter
        // Determine if there's an error message that I need to display
        String errMsg = (String)context.getExternalContext().getRequestParameterMap().get(PARAM_ERROR_MESSAGE);
        if (null != errMsg && errMsg.length() > 0)
        {
            // Add the message that I need to add to the context
            context.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, errMsg, ""));
        }

        // Delegate to children
        super.encodeBegin(context);
    }
    
    public String getChildJSFMessageClientId(FacesContext context)
    {
        // Get my list of children
        List children = getChildren();
        // Find all the UIMessages
        for (Iterator iter = children.iterator(); iter.hasNext();)
        {
            Object child = iter.next();
            
            if (child instanceof UIMessages)
            {
                // Found the UIMessages child.  Return the client ids of this UIMessages component.
                return ((UIMessages)child).getClientId(context);
            }
        }
        
        return null;
    }

    public static void redirectToUrlWithErrorMessage(FacesContext context, String url, String errMsg) throws IOException
    {
        // Get the HTTPServletResponse
        HttpServletResponse response = (HttpServletResponse)context.getExternalContext().getResponse();
        // Render a page that dumps out the errMsg.
        PrintWriter writer = response.getWriter();
        writer.write("<html>\n");
        writer.write("<body>\n");
        writer.write("<form id='BOBJ_ErrorMessage_ErrorForm' action=\"" + Encoder.encodeHTML(url) + "\" method='post'>\n");
        writer.write("<input type='hidden' name=\"" + Encoder.encodeHTML(PARAM_ERROR_MESSAGE) + "\" value=\"" + Encoder.encodeHTML(errMsg) + "\">\n");
        writer.write("</form>\n");
        writer.write("<script type='text/javascript'>\n");
        writer.write("document.getElementById('BOBJ_ErrorMessage_ErrorForm').submit();\n");
        writer.write("</script>\n");
        writer.write("</body>\n");
        writer.write("</html>\n");
        context.responseComplete();
    }
}
