package com.torvevia.webutil.jsf.controls.taglib;

import com.torvevia.webutil.jsf.controls.Util;
import com.torvevia.webutil.jsf.controls.components.UISelectServer;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.event.ValueChangeEvent;
import javax.faces.webapp.UIComponentTag;

/**
 * Tag handler for the SelectServer custom component.
 * 
 * @see UISelectServer
 */
public class SelectServerTag extends UIComponentTag
{

   // ==========================================================================
   // ===
   // === Constants

   /**
    * component type associated with this tag, should match components
    * registered with JSF
    */
   private final static String componentType = "com.torvevia.webutil.jsf.controls.SelectServer";

   /**
    * Get the renderer type for the component, which should match what is
    * registered WIth JSF
    */
   private final static String rendererType = "com.torvevia.webutil.jsf.controls.SelectServer";

   // ==========================================================================
   // ===
   // === Attributes

   /**
    *attributes for the component
    */

   private String radio1Text;
   private String radio2Text;
   private String radio3Text;
   /**
    * These defaults are pushed on every setProperties call unless a setter overrides them: choice
    * "0", disabled "false", selected group "-1", and an onclick that calls onServerRadioClicked.
    */
   private String serverGroupChoice = String.valueOf(0);
   private String disabled = "false";
   private String onchange;
   /**
    * A page that sets its own onclick replaces this call to onServerRadioClicked entirely.
    */
   private String onclick = "onServerRadioClicked(this);";
   private String styleClass;
   private String disabledClass;
   private String enabledClass;
   private String dropdownClass;
   private String dropdownStyle;
   private String selectedServerGroup = "-1";
   private String serverGroupList;
   private String onselect;
   private String style;
   private String immediate;
   private String required;
   private String validator;
   private String valueChangeListener;

   // ==========================================================================
   // ===
   // === Methods

   /* (non-Javadoc)
    * @see javax.faces.webapp.UIComponentTag#createComponent()
    */
   public UIComponent createComponent()
   {
      return new UISelectServer();
   }


   /* (non-Javadoc)
    * @see javax.faces.webapp.UIComponentTag#getRendererType()
    */
   public String getRendererType()
   {
      return rendererType;
   }

   /*
    * (non-Javadoc)
    * @see javax.faces.webapp.UIComponentTag#getComponentType()
    */
   public String getComponentType()
   {
      return componentType;
   }

   /**
    * Set method for radio1 text attribute
    *
    * @param inStr
    */
   public void setRadio1Text(String inStr)
   {
      radio1Text = inStr;
   }

   /**
    * Set method for radio2 text attribute
    *
    * @param inStr
    */
   public void setRadio2Text(String inStr)
   {
      radio2Text = inStr;
   }

   /**
    * Set method for radio3 text attribute
    *
    * @param inStr
    */
   public void setRadio3Text(String inStr)
   {
      radio3Text = inStr;
   }

   /**
    * Set method for server group choice attribute
    *
    * @param inStr
    */
   public void setServerGroupChoice(String inStr)
   {
      serverGroupChoice = inStr;
   }

   /**
    * Set method for disabled attribute
    *
    * @param inStr
    */
   public void setDisabled(String inStr)
   {
      disabled = inStr;
   }

   /**
    * Set method for onchange attribute
    *
    * @param inStr
    */
   public void setOnchange(String inStr)
   {
      onchange = inStr;
   }

   /**
    * Set method for onclick attribute
    *
    * @param inStr
    */
   public void setOnclick(String inStr)
   {
      onclick = inStr;
   }

   /**
    * Set method for styleclass attribute
    *
    * @param inStr
    */
   public void setStyleClass(String inStr)
   {
      styleClass = inStr;
   }

   /**
    * Set method for disabled class attribute
    *
    * @param inStr
    */
   public void setDisabledClass(String inStr)
   {
      disabledClass = inStr;
   }

   /**
    * Set method for enabled class attribute
    *
    * @param inStr
    */
   public void setEnabledClass(String inStr)
   {
      enabledClass = inStr;
   }

   /**
    * Set method for dropdown class attr
    *
    * @param inStr
    */
   public void setDropdownClass(String inStr)
   {
      dropdownClass = inStr;
   }

   /**
    * Set method for dropdown style attr
    *
    * @param inStr
    */
   public void setDropdownStyle(String inStr)
   {
      dropdownStyle = inStr;
   }

   /**
    * Set method for selected server group attr
    *
    * @param inStr
    */
   public void setSelectedServerGroup(String inStr)
   {
      selectedServerGroup = inStr;
   }

   /**
    * Set method for server group list attr
    *
    * @param inStr
    */
   public void setServerGroupList(String inStr)
   {
      serverGroupList = inStr;
   }

   /**
    * Set method for onselect function attr
    *
    * @param inStr
    */
   public void setOnselect(String inStr)
   {
      onselect = inStr;
   }

   /**
    * Set method for style attribute
    *
    * @param inStr
    */
   public void setStyle(String inStr)
   {
      style = inStr;
   }

   /**
    * Set method for select component immediate attribute
    *
    * @param inStr
    */
   public void setImmediate(String inStr)
   {
      this.immediate = inStr;
   }

   /**
    * Set method for select component required attribute
    *
    * @param inStr
    */
   public void setRequired(String inStr)
   {
      this.required = inStr;
   }

   /**
    * Set method for select component validator attribute
    *
    * @param inStr
    */
   public void setValidator(String inStr)
   {
      this.validator = inStr;
   }

   /**
    * Set method for select component valueChangeListener attribute
    *
    * @param inStr
    */
   public void setValueChangeListener(String inStr)
   {
      this.valueChangeListener = inStr;
   }

   /*
    * (non-Javadoc)
    * @see javax.faces.webapp.UIComponentTag#setProperties(javax.faces.component.UIComponent)
    */
   protected void setProperties(UIComponent component)
   {
      // The base properties are applied first, then the string, boolean and integer attributes,
      // then the bindings.
      super.setProperties(component);

      Util.setAttributeValue(component, "radio1Text", radio1Text);
      Util.setAttributeValue(component, "radio2Text", radio2Text);
      Util.setAttributeValue(component, "radio3Text", radio3Text);
      Util.setAttributeValue(component, "onchange", onchange);
      Util.setAttributeValue(component, "onclick", onclick);
      Util.setAttributeValue(component, "styleClass", styleClass);
      Util.setAttributeValue(component, "style", style);
      Util.setAttributeValue(component, "disabledClass", disabledClass);
      Util.setAttributeValue(component, "enabledClass", enabledClass);
      Util.setAttributeValue(component, "dropdownClass", dropdownClass);
      Util.setAttributeValue(component, "dropdownStyle", dropdownStyle);
      Util.setAttributeValue(component, "onselect", onselect);

      // disabled and the two integer attributes travel as tag text. Util converts them, so "-1"
      // and "0" are given as strings.
      Util.setBooleanAttributeValue(component, "disabled", disabled);

      Util.setIntegerAttributeValue(
         component,
         "serverGroupChoice",
         serverGroupChoice);

      Util.setIntegerAttributeValue(
         component,
         "selectedServerGroup",
         selectedServerGroup);

      // immediate and required accept either a value reference, which becomes a binding through
      // Util, or a literal. For a literal, only "true" in any letter case gives true.
      if (this.immediate != null)
      {
         if (isValueReference(this.immediate))
         {
            component.setValueBinding(
                  "immediate",
                  Util.createValueBinding(this.immediate));
         }
         else
         {
            ((UISelectServer) component).setImmediate(Boolean.valueOf(this.immediate).booleanValue());
         }
      }
      if (this.required != null)
      {
         if (isValueReference(this.required))
         {
            component.setValueBinding(
                  "required",
                  Util.createValueBinding(this.required));
         }
         else
         {
            ((UISelectServer) component).setRequired(Boolean.valueOf(this.required).booleanValue());
         }
      }

      if (this.validator != null)
      {
         // validator must be a method expression, otherwise IllegalArgumentException. The bound
         // method must take (FacesContext, UIComponent, Object), the standard JSF validator
         // signature.
         if (this.isValueReference(this.validator))
         {
            Class[] args = new Class[]{
               FacesContext.class,

               UIComponent.class,

               Object.class,

            };

            // Uses FacesContext.getCurrentInstance() to reach the Application for the method
            // binding.
            MethodBinding mb = FacesContext
                  .getCurrentInstance()
                  .getApplication()
                  .createMethodBinding(this.validator, args);

            ((UISelectServer) component).setValidator(mb);
         }
         else
         {
            throw new IllegalArgumentException("validator");
         }
      }
      if (this.valueChangeListener != null)
      {
         // valueChangeListener must also be a method expression. The bound method takes exactly
         // one ValueChangeEvent.
         if (this.isValueReference(this.valueChangeListener))
         {
            Class[] args = new Class[]{
               ValueChangeEvent.class};

            MethodBinding mb = FacesContext.getCurrentInstance().getApplication().createMethodBinding(
                  this.valueChangeListener,
                  args);

            ((UISelectServer) component).setValueChangeListener(mb);
         }
         else
         {
            throw new IllegalArgumentException("valueChangeListener");
         }

      }

      if (serverGroupList != null)
      {

         // serverGroupList is accepted only as a value reference. A literal list throws
         // IllegalArgumentException before anything is stored.
         if (!this.isValueReference(this.serverGroupList))
            throw new IllegalArgumentException("serverGroupList");

         Util.setAttributeValue(component, "serverGroupList", serverGroupList);

      }

   }
}
