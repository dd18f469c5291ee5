/*
 * Builds a JSF form component from a page tag and hides it by giving it the inline style display:
 * none once the standard tag properties are applied.
 */
package com.torvevia.webutil.jsf.controls.taglib;

import javax.faces.component.UIComponent;
import javax.faces.component.html.HtmlForm;
import javax.faces.webapp.UIComponentTag;

public class BypassFormTag extends UIComponentTag {

   private final static String COMPONENT_TYPE = "com.torvevia.webutil.jsf.controls.BypassForm";
   /**
    * Uses the standard JSF form renderer.
    */
   private final static String RENDERER_TYPE = "javax.faces.Form";

   public String getComponentType()
   {
      return COMPONENT_TYPE;
   }

   public String getRendererType()
   {
      return RENDERER_TYPE;
   }

   protected void setProperties(UIComponent component)
   {
      super.setProperties(component);
      // The cast requires an HtmlForm; any other component throws ClassCastException.
      HtmlForm comp = (HtmlForm)component;
      comp.setStyle("display: none");
   }
}
