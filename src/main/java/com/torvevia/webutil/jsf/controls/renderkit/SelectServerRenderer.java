/*
 * Renders and decodes a server-group selector as a table with three radios and two dropdowns. The
 * radios share the name clientId, have values 0, 1 and 2, and have ids clientId_0, clientId_1 and
 * clientId_2. A dropdown with id clientId_dropdownList1 follows radio 1, and
 * clientId_dropdownList2 follows radio 2. decode reads the radio value and both dropdowns back
 * into setSubmittedValues under these same keys. encodeEnd writes the onServerRadioClicked script
 * once per request and then the table. A dropdown is rendered enabled only while its radio is the
 * current choice, and the script toggles the dropdowns on click by building ids from the radio
 * name.
 */
package com.torvevia.webutil.jsf.controls.renderkit;

import com.torvevia.webutil.ClientUtils;
import com.torvevia.webutil.jsf.controls.components.UISelectServer;
import com.torvevia.webutil.jsf.model.ServerGroupList;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;
import javax.servlet.http.HttpServletRequest;

public class SelectServerRenderer extends Renderer
{
    /**
     * Appended to the renderer's class name to form the request attribute that records that the
     * script was already written.
     */
    private static final String JSRENDERED_ATTRIBUTE_NAME = "JSRendered";


    public void decode(FacesContext facesContext, UIComponent uiComponent)
    {
        super.decode(facesContext, uiComponent);

        //  arg validation
        if (facesContext == null)
            throw new NullPointerException();

        UISelectServer comp = (UISelectServer)uiComponent;
        // A disabled component does not take submitted values, so its current state is kept.
        if (comp.getDisabled())
            return;

        String clientId = uiComponent.getClientId(facesContext);
        Map requestParameterMap =
            facesContext.getExternalContext().getRequestParameterMap();

        // The keys match the names rendered by encodeEnd. Browsers do not submit disabled selects,
        // so a disabled dropdown arrives here as null.
        comp.setSubmittedValues(
                (String)requestParameterMap.get(clientId),
                (String)requestParameterMap.get(new StringBuffer().append(clientId).append("_dropdownList1").toString()),
                (String)requestParameterMap.get(new StringBuffer().append(clientId).append("_dropdownList2").toString()));
    }


    /**
     * Writes nothing; all markup is produced in encodeEnd.
     */
    public void encodeBegin(FacesContext facesContext, UIComponent uiComponent) throws IOException
    {
        //  arg validation
        if (facesContext == null)
            throw new NullPointerException();
    }


    public void encodeChildren(FacesContext facesContext, UIComponent uiComponent) throws IOException
    {
        //  we don't have any child control so don't do anything
    }


    public void encodeEnd(FacesContext facesContext, UIComponent uiComponent) throws IOException
    {
        //  arg validation
        if (facesContext == null)
            throw new NullPointerException();

        ResponseWriter writer = facesContext.getResponseWriter();
        UISelectServer comp = (UISelectServer)uiComponent;

        //  nothing to do if the component is not rendered
        if (!comp.isRendered())
            return;

        String clientId = comp.getClientId(facesContext);
        //  If disabled entire comp then disabled input fields
        boolean disabledAll = comp.getDisabled();

        // When the whole component is disabled, neither the script nor the flag is written, so a
        // later enabled instance in the same request still outputs the script.
        if (!disabledAll)
        {
            //  is this the first time this was called, render the JS
            //
            String jsAttrName = new StringBuffer().append(getClass().getName()).append(JSRENDERED_ATTRIBUTE_NAME).toString();
            HttpServletRequest request =
                (HttpServletRequest)facesContext.getExternalContext().getRequest();
            // The key is per renderer class, for example "<class name>JSRendered", so the script
            // is written only once per request however many selectors the page has.
            Boolean jsRendered  = (Boolean)request.getAttribute(jsAttrName);

            if (jsRendered == null)
            {
                //  this is firt time we got called so render out the JS
                renderJS(writer);

                //  set a flag in request scope so we don't call this again
                request.setAttribute(jsAttrName, true);
            }
        }


        //  start the table
        writer.startElement("table", comp);
        // Fixed table spacing; the component's style settings apply to the radios and dropdowns,
        // not to the table.
        writer.writeAttribute("cellpadding", "2", null);
        writer.writeAttribute("cellspacing", "2", null);

        //  determines which radio is selected. null means none
        Integer serverGroupChoice = comp.getServerGroupChoice();

        //  get the strings
        //

        Locale locale = facesContext.getViewRoot().getLocale();
        // The bundle supplies each radio label only when the component has no text of its own.
        ResourceBundle resource = ClientUtils.getBundle("com.torvevia.webutil.jsf.Strings", locale);
        String radio1Text = comp.getRadio1Text();

        if (radio1Text == null)
            radio1Text = resource.getString("UseFirstAvailableServer");

        String radio2Text = comp.getRadio2Text();

        if (radio2Text == null)
            radio2Text = resource.getString("GivePreferenceToServerGroup");

        String radio3Text = comp.getRadio3Text();

        if (radio3Text == null)
            radio3Text = resource.getString("OnlyUseServerGroup");


        //  render first radio and dropdown
        renderRadio(
            writer,
            comp,
            0,
            radio1Text,
            clientId,
            new StringBuffer().append(clientId).append("_0").toString(),
            disabledAll);

        //  if there were no server groups to populate the dropdown with then
        //  don't enable the radio for that row
        renderRadio(
            writer,
            comp,
            1,
            radio2Text,
            clientId,
            new StringBuffer().append(clientId).append("_1").toString(),
            disabledAll || comp.getServerGroupList().size() == 0);

        // Dropdown 1 is enabled only when the current choice is 1. A null choice disables both
        // dropdowns, and radios 1 and 2 are disabled when there are no server groups.
        renderDropdown(
            facesContext,
            writer,
            comp,
            comp.getSelectedServerGroup(),
            comp.getServerGroupList(),
            new StringBuffer().append(clientId).append("_dropdownList1").toString(),
            disabledAll || serverGroupChoice == null || serverGroupChoice.intValue() != 1);

        //  if there were no server groups to populate the dropdown with then
        //  don't enable the radio for that row
        renderRadio(
            writer,
            comp,
            2,
            radio3Text,
            clientId,
            new StringBuffer().append(clientId).append("_2").toString(),
            disabledAll || comp.getServerGroupList().size() == 0);

        // Same rule for the second dropdown, which is enabled only when the choice is 2.
        renderDropdown(
            facesContext,
            writer,
            comp,
            comp.getSelectedServerGroup(),
            comp.getServerGroupList(),
            new StringBuffer().append(clientId).append("_dropdownList2").toString(),
            disabledAll || serverGroupChoice == null || serverGroupChoice.intValue() != 2);


        //  flush out the table
        writer.endElement("table");
    }


    // -------------------------------------------------------------------------
    //  Internals


    private void renderJS(ResponseWriter writer) throws IOException
    {
        // The script finds its elements by appending the suffixes to the clicked radio's name (the
        // clientId). It enables the dropdown whose radio is checked, selects its first option if
        // none is selected, and focuses it. It disables the other dropdown.
        writer.write("<script language='javascript'>\n");
        writer.write("function onServerRadioClicked(rad) {\n");
        writer.write("    var radName = rad.name;\n");
        writer.write("    var rad1 = document.getElementById(radName + \"_1\");\n");
        writer.write("    var rad2 = document.getElementById(radName + \"_2\");\n\n");

        writer.write("    var dropdown1 = document.getElementById(radName + \"_dropdownList1\");\n");
        writer.write("    var dropdown2 = document.getElementById(radName + \"_dropdownList2\");\n\n");

        writer.write("    if (rad1.checked) {\n");
        writer.write("        dropdown1.disabled = false;\n");
        writer.write("        if (dropdown1.selectedIndex < 0 && dropdown1.options.length > 0) {\n");
        writer.write("            dropdown1.options[0].selected = true;\n");
        writer.write("        }\n");
        writer.write("        dropdown1.focus();\n");
        writer.write("    } else {\n");
        writer.write("        dropdown1.disabled = true;\n");
        writer.write("    }\n\n");

        writer.write("    if (rad2.checked) {\n");
        writer.write("        dropdown2.disabled = false;\n");
        writer.write("        if (dropdown2.selectedIndex < 0 && dropdown2.options.length > 0) {\n");
        writer.write("            dropdown2.options[0].selected = true;\n");
        writer.write("        }\n");
        writer.write("        dropdown2.focus();\n");
        writer.write("     } else {\n");
        writer.write("        dropdown2.disabled = true;\n");
        writer.write("     }\n");
        writer.write("}\n");
        writer.write("</script>\n");
    }


    /**
     * Writes one table row holding a radio input and its label. The radio is checked when its
     * value equals the current choice, which is read as -1 when the choice is null, so then no
     * radio is checked.
     */
    private void renderRadio(
        ResponseWriter writer,
        UISelectServer comp,
        int value,
        String label,
        String clientID,
        String htmlCtrlID,
        boolean disabled) throws IOException
    {
        //  determines which radio is selected. -1 means none
        int curValue = -1;

        if (comp.getServerGroupChoice() != null)
            curValue = comp.getServerGroupChoice().intValue();

        writer.startElement("tr", comp);
        writer.writeText("\n\t", null);

        writer.startElement("td", comp);
        writer.writeText("\n\t\t", null);

        writer.startElement("input", comp);
        writer.writeAttribute("type", "radio", "type");

        if (value == curValue)
            writer.writeAttribute("checked", Boolean.TRUE, null);


        writer.writeAttribute("name", clientID, "clientId");
        writer.writeAttribute("id", htmlCtrlID, null);
        // The numeric value 0, 1 or 2 is submitted as text under the shared name and read back in
        // decode.
        writer.writeAttribute("value", new Integer(value), "serverGroupChoice");

        if (disabled)
            writer.writeAttribute("disabled", "disabled", "disabled");

        String styleClass = comp.getStyleClass();

        if (styleClass != null)
            writer.writeAttribute("class", styleClass, "styleClass");

        String style = comp.getStyle();

        if (style != null)
            writer.writeAttribute("style", style, "style");

        String onclick = comp.getOnclick();

        //  without an onclick of its own the radio calls the script, which enables its dropdown
        if (onclick == null)
            onclick = "onServerRadioClicked(this);";

        writer.writeAttribute("onclick", onclick, "onclick");

        String onchange = comp.getOnchange();

        if (onchange != null)
            writer.writeAttribute("onchange", onchange, "onchange");

        String onselect = comp.getOnselect();

        if (onselect != null)
            writer.writeAttribute("onselect", onselect, "onselect");

        writer.endElement("input");
        writer.writeText("\n\t", null);
        writer.endElement("td");
        writer.writeText("\n\t", null);

        writer.startElement("td", comp);
        writer.writeText("\n\t\t", null);

        writer.startElement("label", comp);
        String labelClass;

        // The label's class follows the radio's disabled state, so a radio disabled for an empty
        // group list gets the disabled class.
        if (disabled)
            labelClass = comp.getDisabledClass();
        else
            labelClass = comp.getEnabledClass();

        if (labelClass != null)
            writer.writeAttribute("class", labelClass, null);


        // writeText escapes the label, so bundle or component text is written as plain text.
        writer.writeText(label, null);
        writer.endElement("label");
        writer.writeText("\n\t", null);
        writer.endElement("td");
        writer.writeText("\n", null);
        writer.endElement("tr");
        writer.writeText("\n", null);
    }


    /**
     * Writes one table row with an empty first cell, which places the select under the label
     * column and not the radio column.
     */
    private void renderDropdown(
        FacesContext facesContext,
        ResponseWriter writer,
        UISelectServer comp,
        Integer value,
        List serverGroups,
        String htmlCtrlID,
        boolean disabled) throws IOException
    {
        writer.startElement("tr", comp);
        writer.writeText("\n\t", null);

        writer.startElement("td", comp);
        writer.endElement("td");
        writer.writeText("\n\t", null);

        writer.startElement("td", comp);
        writer.writeText("\n\t\t", null);

        writer.startElement("select", comp);
        // Name and id are the same string: decode reads the value by name, and the script finds
        // the element by id.
        writer.writeAttribute("name", htmlCtrlID, null);
        writer.writeAttribute("id", htmlCtrlID, null);

        if (disabled)
            writer.writeAttribute("disabled", "disabled", "disabled");

        String dropDownClass = comp.getDropdownClass();

        if (dropDownClass != null)
            writer.writeAttribute("class", dropDownClass, "dropdownClass");

        String dropDownStyle = comp.getDropdownStyle();

        if (dropDownStyle != null)
            writer.writeAttribute("style", dropDownStyle, "dropdownStyle");

        renderDropdownOptions(facesContext, writer, comp, value, serverGroups);

        writer.writeText("\n\t\t", null);
        writer.endElement("select");
        writer.writeText("\n\t", null);
        writer.endElement("td");
        writer.writeText("\n", null);
        writer.endElement("tr");
        writer.writeText("\n", null);
    }


    /**
     * Writes one option per non-null group and marks as selected each group whose ID equals the
     * value. If a positive value matches no group, an extra selected option is appended so the
     * value is still shown.
     */
    private void renderDropdownOptions(
        FacesContext facesContext,
        ResponseWriter writer,
        UISelectServer comp,
        Integer value,
        List serverGroups) throws IOException
    {
        boolean hasValidSelection = false;
        Iterator itor = serverGroups.iterator();

        while (itor.hasNext())
        {
            ServerGroupList.ServerGroup group = (ServerGroupList.ServerGroup)itor.next();

            if (group == null)
                continue;

            boolean selected = value != null && group.ID == value.intValue();

            renderDropdownOption(writer, comp, group.ID, group.Name, selected);

            if (selected)
                hasValidSelection = true;
        }

        //  if we have a non empty value but it did not correspond to an item in
        //  the list then populate the dropdown with something.
        if (!hasValidSelection && value != null && value.intValue() > 0)
        {
            // For example, with value 42 and no group having ID 42, an option with value "42" is
            // added. Its text is the bundle pattern formatted with "42" as its argument. A value
            // of 0 or below adds nothing.
            Locale locale = facesContext.getViewRoot().getLocale();
            ResourceBundle resource = ClientUtils.getBundle("com.torvevia.webutil.jsf.Strings", locale);

            //  add the item at the end of the dropdown
            Object[] args = {String.valueOf(value)};
            String stringFormat = resource.getString("UnknownServerGroupListItem");
            renderDropdownOption(writer, comp, value.intValue(), MessageFormat.format(stringFormat, args), true);
        }
    }


    private void renderDropdownOption(
        ResponseWriter writer,
        UISelectServer comp,
        int ID,
        String name,
        boolean selected) throws IOException
    {
        writer.writeText("\n\t\t\t", null);
        writer.startElement("option", comp);
        // The option value is the decimal form of the group ID.
        writer.writeAttribute("value", String.valueOf(ID), null);

        if (selected)
            writer.writeAttribute("selected", Boolean.TRUE, null);

        writer.writeText(name, null);
        writer.endElement("option");
    }
}
