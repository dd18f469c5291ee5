/*
 * JSP tag handler that creates a selection list component and copies the tag's attribute strings
 * onto it. The tag runtime first calls the setters with each attribute the page gives. The
 * framework then uses getComponentType and getRendererType to build the component, and calls
 * setProperties to push the stored strings onto it, so the fields buffer values between those two
 * steps. Boolean, integer and plain string attributes each go through their own Util helper by
 * name, and logicModel is bound as an expression rather than copied.
 */
package com.torvevia.webutil.jsf.controls.taglib;

import com.torvevia.webutil.jsf.controls.Util;
import com.torvevia.webutil.jsf.controls.components.UISelectionList;

import javax.faces.component.UIComponent;
import javax.faces.webapp.UIComponentTag;

public class SelectionListTag extends UIComponentTag
{
    /**
     * Component type and renderer type are the same string; the framework creates the component
     * from the first and picks its renderer by the second.
     */
    private static final String COMPONENT_TYPE = "com.torvevia.webutil.jsf.controls.SelectionList";
    private static final String RENDERER_TYPE = "com.torvevia.webutil.jsf.controls.SelectionList";
    /**
     * Each attribute is kept as the raw page string and stays null when the page leaves it out;
     * conversion is left to the Util helpers in setProperties.
     */
    private String m_disabled = null;
    private String m_showSearch = null;
    private String m_maxSearchTermLength = null;
    private String m_searchBoxSize = null;
    private String m_paging = null;
    private String m_selectedPageStyleClass = null;
    private String m_availableTitle = null;
    private String m_selectedTitle = null;   
    private String m_lookForLabel = null; 
    private String m_selectionBoxSize = null;   
    private String m_selectionBoxWidth = null;
    private String m_selectionBoxMinWidth = null;
    private String m_onSelectionChange = null;   
    private String m_immediate = null;   
    private String m_logicModel = null;
    
    public String getComponentType()
    {
        return COMPONENT_TYPE;
    }

    public String getRendererType()
    {
        return RENDERER_TYPE;
    }

    /**
     * The string keys passed here are the attribute names stored on the component, so they must
     * match wherever those attributes are read.
     */
    protected void setProperties(UIComponent component)
    {
        // Runs first so the standard tag attributes are applied before the custom ones below.
        super.setProperties(component);
        // The cast holds only while the component is built from COMPONENT_TYPE; a component of
        // another class throws ClassCastException here.
        UISelectionList selectionList = (UISelectionList)component;
        Util.setBooleanAttributeValue(selectionList, "disabled", m_disabled);
        Util.setBooleanAttributeValue(selectionList, "showSearch", m_showSearch);
        Util.setIntegerAttributeValue(selectionList, "maxSearchTermLength", m_maxSearchTermLength);
        Util.setIntegerAttributeValue(selectionList, "searchBoxSize", m_searchBoxSize);
        Util.setBooleanAttributeValue(selectionList, "paging", m_paging);
        Util.setAttributeValue(selectionList, "selectedPageStyleClass", m_selectedPageStyleClass);
        Util.setAttributeValue(selectionList, "availableTitle", m_availableTitle);
        Util.setAttributeValue(selectionList, "selectedTitle", m_selectedTitle);
        Util.setAttributeValue(selectionList, "lookForLabel", m_lookForLabel);
        Util.setIntegerAttributeValue(selectionList, "selectionBoxSize", m_selectionBoxSize);
        Util.setAttributeValue(selectionList, "selectionBoxWidth", m_selectionBoxWidth);
        Util.setAttributeValue(selectionList, "selectionBoxMinWidth", m_selectionBoxMinWidth);
        Util.setAttributeValue(selectionList, "onSelectionChange", m_onSelectionChange);
        Util.setBooleanAttributeValue(selectionList, "immediate", m_immediate);
        // logicModel must be a value reference such as #{bean.model}, which is bound as a
        // ValueBinding; a literal string stops setProperties with IllegalArgumentException.
        if (isValueReference(m_logicModel))
            selectionList.setValueBinding("logicModel", Util.createValueBinding(m_logicModel));
        else
            throw new IllegalArgumentException("logicModel");
    }

    public void setDisabled(String disabled)
    {
        m_disabled = disabled;
    }

    public void setShowSearch(String showSearch)
    {
        m_showSearch = showSearch;
    }

    public void setMaxSearchTermLength(String maxSearchTermLength)
    {
        m_maxSearchTermLength = maxSearchTermLength;
    }

    public void setSearchBoxSize(String searchBoxSize)
    {
        m_searchBoxSize = searchBoxSize;
    }

    public void setPaging(String paging)
    {
        m_paging = paging;
    }

    public void setSelectedPageStyleClass(String styleClass)
    {
        m_selectedPageStyleClass = styleClass;
    }
    
    public void setAvailableTitle(String availableTitle)
    {
        m_availableTitle = availableTitle;
    }
    
    public void setSelectedTitle(String selectedTitle)
    {
        m_selectedTitle = selectedTitle;
    }
    
    public void setLookForLabel(String lookForLabel)
    {
        m_lookForLabel = lookForLabel;
    }
        
    public void setSelectionBoxSize(String selectionBoxSize)
    {
        m_selectionBoxSize = selectionBoxSize;
    }
    
    public void setSelectionBoxWidth(String selectionBoxWidth)
    {
        m_selectionBoxWidth = selectionBoxWidth;
    }
    
    public void setSelectionBoxMinWidth(String selectionBoxMinWidth)
    {
        m_selectionBoxMinWidth = selectionBoxMinWidth;
    }
    
    public void setOnSelectionChange(String onSelectionChange)
    {
        m_onSelectionChange = onSelectionChange;
    }
    
    /**
     * Only stores the text; whether it is an expression is checked later in setProperties.
     */
    public void setLogicModel(String logicModel)
    {
        m_logicModel = logicModel;
    }
   
    public void setImmediate(String immediate)
    {
        m_immediate = immediate;
    }
}
