package com.torvevia.webutil.jsf.controls.components;

import com.torvevia.webutil.jsf.controls.renderkit.BypassFormRenderer;

import java.io.IOException;

import javax.faces.component.html.HtmlForm;
import javax.faces.context.FacesContext;

/**
 * Overrides HtmlForm component so that a BypassFormRenderer post-processes the form
 * after it has been rendered.
 */
public class UIBypassForm extends HtmlForm
{
    /**
     * Overrides HtmlForm render, then lets the BypassFormRenderer finish the encoding.
     */
    public void encodeEnd(FacesContext context) throws IOException
    {
        super.encodeEnd(context);
        BypassFormRenderer renderer = new BypassFormRenderer();
        renderer.postEncodeEnd(context, this, getRenderer(context));
    }
}
