/*
 * Writes a script after the component that resets the enclosing form's action URL. If the
 * component's parameters-to-keep list is exactly ["*"], the action becomes an empty string.
 * Otherwise a query string is built from the listed current request parameters followed by the
 * UIParameter children. That query string is appended to the last path segment of the view's
 * action URL. appendURLParameter assembles the query and skips null values; getParentFormClientId
 * locates the target form.
 */
package com.torvevia.webutil.jsf.controls.renderkit;

import com.torvevia.webutil.Encoder;
import com.torvevia.webutil.jsf.controls.components.UIExtendingForm;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;
import javax.faces.component.UIParameter;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;

public class ExtendingFormRenderer extends Renderer
{


    /**
     * Renders the component.
     * 
     * @see javax.faces.render.Renderer#encodeEnd(javax.faces.context.FacesContext, javax.faces.component.UIComponent)
     */
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException
    {
        super.encodeEnd(context, component);

        ResponseWriter writer = context.getResponseWriter();
        UIExtendingForm comp = (UIExtendingForm)component;

        String encodedFormClientId = Encoder.encodeJS(getParentFormClientId(context, component));
        ExternalContext externalContext = context.getExternalContext();

        // Render the script to alter the form's action
        writer.startElement("script", component);
        writer.writeAttribute("type", "text/javascript", null);


        List params = comp.getParameters();
        List paramsToKeep = comp.getParametersToKeep();
        String actionURL;
        // A single "*" entry is a special case that skips the URL building and yields an empty
        // action.
        if (paramsToKeep.size() == 1 && "*".equals(paramsToKeep.get(0)))
        {
            // The empty string is still passed through encodeActionURL when written below.
            actionURL = "";
        }
        else
        {
            StringBuffer actionParams = new StringBuffer();
            // Keep the listed parameters from the current request
            Map requestParamMap = externalContext.getRequestParameterMap();
            Iterator iter = paramsToKeep.iterator();
            while (iter.hasNext())
            {
                String toKeep = (String)iter.next();
                // Listed names that are missing from the current request return null and are
                // skipped by appendURLParameter.
                appendURLParameter(actionParams, toKeep, requestParamMap.get(toKeep));
            }

            // Add the current parameters
            Iterator paramIter = params.iterator();
            while (paramIter.hasNext())
            {
                UIParameter param = (UIParameter)paramIter.next();
                // Child parameters come after the kept request parameters. A name present in both
                // appears twice in the query.
                appendURLParameter(actionParams, param.getName().trim(), param.getValue());
            }

            String viewId = context.getViewRoot().getViewId(); 

            actionURL = context.getApplication().getViewHandler().getActionURL(context, viewId);

            int iLastSep = actionURL.lastIndexOf('/');
            if(-1 != iLastSep)
            {
                // For example, "/ctx/dir/page.jsf" is reduced to "page.jsf".
                actionURL = actionURL.substring(1 + iLastSep);
            }
            if (actionParams.length() > 0)
            {
                // The separator is tested against the stripped URL: '?' starts a new query, '&'
                // extends an existing one.
                if (-1== actionURL.indexOf('?'))
                {
                    actionParams.insert(0, '?');
                }
                else
                {
                    actionParams.insert(0, '&');
                }                
            }

            // For example, "page.jsf" plus "a=1&b=2" gives "page.jsf?a=1&b=2". When there are no
            // parameters the URL is left unchanged.
            actionURL += actionParams.toString();
        }

                writer.write(new StringBuffer()
        .append("document.getElementById(\"").append(encodedFormClientId).append("\").action = \"")
        .append(Encoder.encodeJS(externalContext.encodeActionURL(actionURL))).append("\";").toString());

        writer.endElement("script");
    }


    /**
     * Appends "name=value" with both parts URL-encoded, and '&' only between pairs, so the result
     * has no leading or trailing separator. A null value adds nothing.
     */
    protected static void appendURLParameter(StringBuffer params, String name, Object value)
    {
        if (value == null) return;

        if (params.length() > 0) params.append('&');

        params.append(Encoder.encodeURL(name)).append('=').append(Encoder.encodeURL(value.toString()));
    }



    /**
     * Returns the client id of the nearest UIForm ancestor, or null when there is none.
     */
    protected static String getParentFormClientId(FacesContext context, UIComponent component)
    {
        UIComponent parent = component.getParent();
        while (null != parent)
        {
            if (parent instanceof UIForm)
                return parent.getClientId(context);
            parent = parent.getParent();
        }
        return null;
    }
}
