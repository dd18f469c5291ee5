/*
 * Rewrites the action of the nearest enclosing JSF form so that a submit carries a filtered set of
 * client-action parameters. encodeEnd merges the component's action parameter map with its
 * UIParameter children. It keeps only the names listed in ActionHelper.ACTION_PARAMETERS, then
 * either writes them as hidden inputs or appends them to the form action's query string. The
 * action URL is the last path segment of the view's action URL. getParentFormClientId finds the
 * form; without one no script is written, but hidden inputs still are.
 */
package com.torvevia.webutil.jsf.controls.renderkit;

import com.torvevia.webutil.Encoder;
import com.torvevia.webutil.clientaction.ActionHelper;
import com.torvevia.webutil.jsf.controls.components.UIClientActionExtendingForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;
import javax.faces.component.UIParameter;
import javax.faces.context.FacesContext;
import javax.faces.render.Renderer;
import javax.servlet.http.HttpServletRequest;

/**
 * 
 * Renders the UIClientActionExtendingForm component and sets the action attribute of the parent JSF Form.
 * 
 */
public class ClientActionExtendingFormRenderer extends Renderer {


    /* (non-Javadoc)
     * @see javax.faces.render.Renderer#encodeEnd(javax.faces.context.FacesContext, javax.faces.component.UIComponent)
     */
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        super.encodeEnd(context, component);

        //Client action param map
        Map actionParamMap = new HashMap();
        // The component's map is copied into a new HashMap, so the parameter puts below change
        // only this local map.
        actionParamMap.putAll(((UIClientActionExtendingForm)component).getActionParamMap());

        // add parameters to the actionparam map
        List parameterList =  ((UIClientActionExtendingForm)component).getParameters();
        Iterator iter = parameterList.iterator();
        while (iter.hasNext()) {
            UIParameter param = (UIParameter)iter.next();
            // A child parameter whose trimmed name matches an existing key replaces that value,
            // and later parameters win over earlier ones.
            actionParamMap.put(param.getName().trim(), param.getValue());
        }

        Map keyValueMap = new HashMap();
        
        //Extracting the key-value pairs from the param map and adding them to a new map
        List actionParameterList = ActionHelper.ACTION_PARAMETERS;
        Iterator actionParameterIter = actionParameterList.iterator();
        while (actionParameterIter.hasNext()) {
            // Only names from this list reach the output; any other key in the merged map is
            // dropped.
            String toKeep = (String) actionParameterIter.next();
            //Skip the session parameter when a session cookie is present.
            if(toKeep.equalsIgnoreCase("ses") && 
                    ActionHelper.getSessionCookie((HttpServletRequest)context.getExternalContext().getRequest()) != null){
                // The "ses" entry (matched in any case) is left out when ActionHelper finds a
                // session cookie on the request.
                continue;
            }
            // The exact-case key is tried first, then the upper-case form. For example, "id" is
            // found under "ID", but the output key keeps the list's spelling "id".
            Object value = null != actionParamMap.get(toKeep) ? 
                    actionParamMap.get(toKeep) : actionParamMap.get(toKeep.toUpperCase());
            if(null != value){
                // Null values are never stored, so each kept entry has a string value.
                keyValueMap.put(toKeep, value.toString());
            }
        }

        //Rendering the params as hidden fields
        if (((UIClientActionExtendingForm)component).isRenderAsHiddenInputs()) {
            // The hidden inputs are written at the component's own position, so they are submitted
            // with whatever form encloses it.
            context.getResponseWriter().write(getInputTags(keyValueMap));
        }

        // Null when no ancestor is a UIForm, which skips the whole script below.
        String parentFormClientId = getParentFormClientId(context, component);

        if (null != parentFormClientId){
            context.getResponseWriter().startElement("script", component);
            context.getResponseWriter().writeAttribute("type", "text/javascript", null);
            // This write opens a JavaScript string literal that stays open until the closing quote
            // is written further down, so the query string can be appended inside it.
            context.getResponseWriter().write(
                    new StringBuffer()
                    .append("document.getElementById(\"").append(Encoder.encodeJS(parentFormClientId)).append("\").action = \"")
                    .append(Encoder.encodeJS(context.getExternalContext().encodeActionURL(getActionUrl(context)))).toString());

            // In hidden-input mode the parameters travel as form fields, so the URL gets no query
            // string.
            if (!((UIClientActionExtendingForm)component).isRenderAsHiddenInputs()) {
                //Adding params to the form's action
                context.getResponseWriter().write(getQueryString(keyValueMap, context));
            }

            // Closes the string literal opened above and ends the statement.
            context.getResponseWriter().write("\";");
            context.getResponseWriter().endElement("script");
        }
    }


    /**
     * Creates hidden input tags out of the parameters map.
     * 
     * @param keyValueMap Map of parameters.
     * @return String of input tags.
     */
    private String getInputTags (Map keyValueMap) {
        StringBuffer result = new StringBuffer();
        Set entrySet = keyValueMap.entrySet();
        Iterator iter = entrySet.iterator();
        while(iter.hasNext()) {
            Map.Entry currentEntry = (Map.Entry) iter.next();
            if(null != currentEntry.getValue()) {
                // Both name and value are HTML-encoded before being placed in the attributes.
                result.append(new StringBuffer().append("<INPUT type=\"hidden\" name=\"")
                        .append(Encoder.encodeHTML((String)currentEntry.getKey()))
                        .append("\" value=\"")
                        .append(Encoder.encodeHTML((String) currentEntry.getValue()))
                        .append("\" >\n").toString());
            }
        }
        return result.toString();
    }
    
    /**
     * Takes the ViewHandler's action URL for the current view and keeps only the text after the
     * last '/', giving a URL relative to the current page's directory. For example,
     * "/app/pages/view.jsf" becomes "view.jsf".
     */
    private String getActionUrl(FacesContext context) {
        String actionURL = context.getApplication().getViewHandler().getActionURL(context, context.getViewRoot().getViewId());
        if(actionURL.lastIndexOf('/') != -1) {
            actionURL = actionURL.substring(1+actionURL.lastIndexOf('/'));
        }        
        return actionURL;
    }


    /**
     * Creates a query string out of a map of parameters.
     * 
     * @param keyValueMap Map of parameters.
     * @return Query string.
     */
    private String getQueryString (Map keyValueMap, FacesContext context) {
        char startChar = '&';
        // The separator is chosen from the full, unstripped ViewHandler URL: '?' if it has no
        // query yet, '&' otherwise.
        if (-1 == context.getApplication().getViewHandler().getActionURL(context, context.getViewRoot().getViewId()).indexOf('?')) {
            startChar = '?';
        }
        StringBuffer result = new StringBuffer();
        // The separator is written even when the map is empty, and every pair is followed by '&'.
        // For example, {a=1} yields "?a=1&", and an empty map yields just "?".
        result.append(startChar);
        Set entrySet = keyValueMap.entrySet();
        Iterator iter = entrySet.iterator();
        while(iter.hasNext()){
            Map.Entry currentEntry = (Map.Entry) iter.next();
            if(null != currentEntry.getValue()){
                result.append(Encoder.encodeURL((String)currentEntry.getKey())).append('=')
                .append(Encoder.encodeURL((String)currentEntry.getValue())).append('&');
            }
        }
        return result.toString();
    }


    /**
     * Walks up the ancestor chain and returns the client id of the first UIForm found, or null if
     * none exists.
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
