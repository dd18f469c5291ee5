/*
 * Writes a script element for a component, with the JavaScript resource named by RESOURCE_JS
 * written into it through Util.renderJSFile.
 */
package com.torvevia.webutil.jsf.controls.renderkit;

import com.torvevia.webutil.jsf.controls.Util;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;

/**
 * Writes the BypassForm script into the page after a component has been
 * encoded.
 */
public class BypassFormRenderer extends Renderer
{
    private final static String RESOURCE_JS = "com/torvevia/webutil/jsf/controls/renderkit/BypassForm.js";

    public BypassFormRenderer()
    {

    }

    /**
     * The renderer argument is never read; only the context's response writer and the component
     * are used.
     */
    public void postEncodeEnd(final FacesContext facesContext,
                              final UIComponent component, final Renderer renderer) throws IOException
    {
        final ResponseWriter rw = facesContext.getResponseWriter();
        rw.startElement("script", component);
        rw.writeAttribute("type", "text/javascript", null);
        // Must run between startElement and endElement so the script text lands inside the script
        // tag.
        Util.renderJSFile(rw, this, RESOURCE_JS);
        rw.endElement("script");
    }
}
