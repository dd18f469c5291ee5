package com.torvevia.webutil.jsf.controls.renderkit;

import com.torvevia.webutil.jsf.controls.components.UIOutputJS;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.render.Renderer;

/**
 * Writes the string of a UIOutputJS, its value formatted with its f:param children. The
 * children are rendered here, as arguments, so they are not written out on their own.
 */
public class OutputJSRenderer extends Renderer
{
    public boolean getRendersChildren()
    {
        return true;
    }

    /**
     * The UIParameter children are read by UIOutputJS.getStringToOutput(); nothing is written here.
     */
    public void encodeChildren(FacesContext context, UIComponent component) throws IOException
    {
    }

    public void encodeEnd(FacesContext context, UIComponent component) throws IOException
    {
        if (!component.isRendered()) return;

        context.getResponseWriter().write(((UIOutputJS)component).getStringToOutput());
    }
}
