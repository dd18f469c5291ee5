package com.torvevia.webutil.jsf.controls.renderkit;

import com.torvevia.webutil.Encoder;
import com.torvevia.webutil.jsf.controls.Util;
import com.torvevia.webutil.jsf.controls.components.UIErrorMessage;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;

/**
 * Renders the ErrorMessage control. The script of the javascript file ErrorMessage.js
 * is rendered first, followed by a hidden region DIV (id=<clientId>:region) that
 * contains a nested DIV carrying the clientId of the control.
 * 
 * <p>At the end, a script is written that records the main client id and, when the
 * ErrorMessage has a child JSF message, shows the region if that message has rows.
 */
public class ErrorMessageRenderer extends Renderer {

    protected static final String DEFAULT_BUNDLE = "com.torvevia.webutil.jsf.Strings";

    /** JS file that gets imported/rendered. */
    private static final String RESOURCE_JS = "com/torvevia/webutil/jsf/controls/renderkit/ErrorMessage.js";


    /** ID of the "region" (that is childs of the ErrorMessage) rendered as DIV with id=<clientId>:region. */
    protected static final String CLIENTID_REGION = "region";

    /** ID of the "GoToErrorLocation" link. */
    protected static final String CLIENTID_GOTO_ERROR_LOCATION = "gotoErrorLocation";


    /**
     * Base encodeBegin method. Renders the common header of the ErrorMessage control.
     */
    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {

        super.encodeBegin(context, component);
        // super.encodeBegin runs first. After that, nothing is written for a component that is not
        // rendered.
        if (!component.isRendered()) return;

        //	get the response writer
        ResponseWriter writer = context.getResponseWriter();
        UIErrorMessage comp = (UIErrorMessage)component;
        String clientId = comp.getClientId(context);

        //	Render the script of the js file: ErrorMessage.js.
        writer.startElement("script", component);
        writer.writeAttribute("type", "text/javascript", null);
        
        
        // The body of ErrorMessage.js is inlined inside the script element every time a control is
        // rendered.
        Util.renderJSFile(writer, this, RESOURCE_JS);        

        writer.endElement("script");

        //	start the DIV
        //
        writer.startElement("div", comp);

        //	can't use the default 'id' attribute since we need a
        //	root/main element that can be hidden
        //
        // rename the id in order to make it easy to identify
        writer.writeAttribute("id", new StringBuffer().append(clientId).append(':').append(CLIENTID_REGION).toString(), null);
        
        String style = Util.getRendererAttribute(comp, "style");
        if(null == style){
            style = "";
        }
        // add the display none and visibility hidden at the begin of the style attribute
        writer.writeAttribute("style", 
            new StringBuffer().append("display:none; visibility:hidden;").append(style).toString() , null);
        
        //we put the clientId in the nested div, not in the main div
        writer.startElement("div", comp);
        // The nested div carries the plain clientId. The outer div uses "<clientId>:region", so
        // the two ids never clash.
        writer.writeAttribute("id", clientId, "id");

        // if styleClass was supplied to the component, then render the class property
        //
        String styleClass = Util.getRendererAttribute(comp, "styleClass");
        if( null != styleClass )
        {
            writer.writeAttribute("class", styleClass, "styleClass");
        }

    }


    /**
     * Closes the two divs opened in encodeBegin, inner first. It relies on encodeBegin having run
     * for the same rendered component.
     */
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        super.encodeEnd(context, component);
        if (!component.isRendered()) return;

        //	get the response writer
        ResponseWriter writer = context.getResponseWriter();
        UIErrorMessage comp = (UIErrorMessage)component;
        String clientId = comp.getClientId(context);
        String encodedClientId = Encoder.encodeJS(component.getClientId(context));
        ResourceBundle.getBundle(DEFAULT_BUNDLE, context.getViewRoot().getLocale());

        //
        // end of main ErrorMessage rendering
        //

        //End of the nested Div containing the childs
        writer.endElement("div");

        //	DIV that can be hidden 
        writer.endElement("div");


        //	Js code to have it ready on client
        //
        writer.startElement("script", component);
        writer.writeAttribute("type", "text/javascript", null);

        // This is a single page-global variable. With several ErrorMessage controls on one page,
        // the last one rendered wins.
        writer.write(new StringBuffer().append("var bobjErrorMessage_mainClientId = \"")
                .append(encodedClientId).append("\";").toString());


        String childJSFMessageId = comp.getChildJSFMessageClientId(context);


        // Without a child JSF message the region stays hidden. With one, it is shown only if that
        // element exists on the client and has at least one row.
        if (null != childJSFMessageId) {
            childJSFMessageId = Encoder.encodeJS(childJSFMessageId);
            String encodedId = Encoder.encodeJS(new StringBuffer().append(clientId).append(':').append(CLIENTID_REGION).toString());
            String getElement = new StringBuffer().append("document.getElementById(\"").append(childJSFMessageId).append("\")").toString();
            writer.write(new StringBuffer().append("if (").append(getElement).append(" && ").append(getElement).append(".rows.length > 0)").toString());
            writer.write("\n");
            writer.write(new StringBuffer().append("BOBJ_ErrorMessage_ShowControl(document.getElementById(\"").append(encodedId).append("\"));").toString());
            writer.write("\n");
        }

        writer.endElement("script");


    }


}
