package com.torvevia.webutil.jsf.controls.taglib;

import com.torvevia.webutil.jsf.controls.components.UICalendar;

import java.util.Arrays;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.el.ReferenceSyntaxException;
import javax.faces.el.ValueBinding;
import javax.faces.event.ActionEvent;
import javax.faces.webapp.UIComponentTag;

/**
 * Tag handler for the calendar component. setProperties copies an attribute onto the component
 * only when it was set on the tag, so null means unset. year, month, weeks, readOnly and onclick
 * accept either a value reference, which becomes a binding, or a literal, which is applied
 * directly.
 */
public class CalendarTag extends UIComponentTag
{
    /**
     * Attribute Name for the model set
     */
    public static final String ATTR_MODEL = "model";

    /**
     * Attribute Name for year set
     */
    public static final String ATTR_YEAR = "year";

    /**
     * Attribute Name for month set
     */
    public static final String ATTR_MONTH = "month";

    /**
     * Attribute Name for weeks set
     */
    public static final String ATTR_WEEKS = "weeks";

    /**
     * Attribute Name for readOnly property
     */
    public static final String ATTR_READ_ONLY = "readOnly";

    /**
     * Attribute for the CSS class used for days that are not part of the
     * rendered month (ie there are just placeholders for layout).
     */
    public static final String ATTR_GREYED_DAY_CLASS = "greyedDayClass";

    /**
     * Css class for days that are new added by neighboring months.
     */
    public static final String ATTR_NEWMARKED_DAY_CLASS = "newmarkedDayClass";

    /**
     * Css class for unmarked dates.
     */
    public static final String ATTR_UNMARKED_DAY_CLASS = "unmarkedDayClass";

    /**
     * Css class for marked dates.
     */
    public static final String ATTR_MARKED_DAY_CLASS = "markedDayClass";

    /**
     * Css class for day cell.
     */
    public static final String ATTR_DAY_CELL_CLASS = "dayCellClass";

    /**
     * Css class for day header cells (Sun, Mon etc)
     */
    public static final String ATTR_DAY_HEADER_CLASS = "dayHeaderClass";

    /**
     * Css class for the header row.
     */
    public static final String ATTR_HEADER_CLASS = "headerClass";

    /**
     * Css class for the table.
     */
    public static final String ATTR_TABLE_CLASS = "tableClass";

    /**
     * Attribute for IDs of components control neighboring months
     */
    public static final String ATTR_NEIGHBOR_IDS = "neighborIds";

    /**
     * Javascript code to be executed when a day on the calendar is clicked on.
     */
    public static final String ATTR_ONCLICK = "onclick";

    private String model;
    private String year;
    private String month;
    private String tableClass;
    private String headerClass;
    private String dayHeaderClass;
    private String dayClass;
    private String markedDayClass;
    private String newDayClass;
    private String unmarkedDayClass;
    private String greyedDayClass;
    private String weeks;
    private String neighborIds;
    private String readOnly;
    private String action;
    private String actionListener;

    private String onclick;

    private static final String COMPONENT_TYPE = "com.torvevia.webutil.jsf.controls.Calendar";

    private static final String RENDERER_TYPE = "com.torvevia.webutil.jsf.controls.Calendar";

    public CalendarTag()
    {
        super();
    }

    /* (non-Javadoc)
     * @see javax.faces.webapp.UIComponentTag#release()
     */
    public void release()
    {
        // The container calls this before the tag instance is reused or discarded. Every field
        // nulled here is skipped by setProperties on the next use.
        super.release();
        this.model = null;
        this.year = null;
        this.month = null;
        this.tableClass = null;
        this.headerClass = null;
        this.dayHeaderClass = null;
        this.dayClass = null;
        this.markedDayClass = null;
        this.newDayClass = null;
        this.unmarkedDayClass = null;
        this.greyedDayClass = null;
        this.weeks = null;
        this.neighborIds = null;
        this.readOnly = null;
    }

    /* (non-Javadoc)
     * @see javax.faces.webapp.UIComponentTag#getComponentType()
     */
    public String getComponentType()
    {
        return COMPONENT_TYPE;
    }

    /* (non-Javadoc)
     * @see javax.faces.webapp.UIComponentTag#getRendererType()
     */
    public String getRendererType()
    {
        return RENDERER_TYPE;
    }

    /* (non-Javadoc)
     * @see javax.faces.webapp.UIComponentTag#setProperties(javax.faces.component.UIComponent)
     */
    protected void setProperties(UIComponent component)
    {
        super.setProperties(component);
        FacesContext context = getFacesContext();

        // model is always turned into a value binding. Unlike year or month, it has no literal
        // branch and no isValueReference check.
        if (this.model != null) {
            ValueBinding vb =
                context.getApplication().createValueBinding(this.model);
            component.setValueBinding(ATTR_MODEL, vb);
        }

        if (this.year != null) {
            // A literal year is parsed with Integer.parseInt, so "2004" works but "abc" or ""
            // throws NumberFormatException. The literal branches also cast to UICalendar, so
            // another component type fails here.
            if (isValueReference(this.year)) {
                ValueBinding vb =
                    context.getApplication().createValueBinding(this.year);
                component.setValueBinding(ATTR_YEAR, vb);
            } else {
                ((UICalendar) component).setFixedYear(
                    Integer.parseInt(this.year));
            }
        }

        if (this.month != null) {
            if (isValueReference(this.month)) {
                ValueBinding vb =
                    context.getApplication().createValueBinding(this.month);
                component.setValueBinding(ATTR_MONTH, vb);
            } else {
                ((UICalendar) component).setFixedMonth(
                    Integer.parseInt(this.month));
            }
        }

        // weeks follows the same rule as year. Only a literal is parsed, so a bound value is never
        // checked as an integer here.
        if (this.weeks != null) {
            if (isValueReference(this.weeks)) {
                ValueBinding vb =
                    context.getApplication().createValueBinding(this.weeks);
                component.setValueBinding(ATTR_WEEKS, vb);
            } else {
                ((UICalendar) component).setWeeksToRender(
                    Integer.parseInt(this.weeks));
            }
        }

        // With Boolean.valueOf, only "true" in any letter case gives true. "yes", "1" and other
        // text all give false.
        if (this.readOnly != null) {
            if (isValueReference(this.readOnly)) {
                ValueBinding vb =
                    context.getApplication().createValueBinding(this.readOnly);
                component.setValueBinding(ATTR_READ_ONLY, vb);
            } else {
                ((UICalendar) component).setReadOnly(
                    Boolean.valueOf(this.readOnly));
            }
        }

        if (this.action != null) {

            // action must be a method expression. A literal outcome string is rejected with
            // ReferenceSyntaxException and is not treated as a fixed navigation outcome.
            if (!isValueReference(action)) {
                throw new ReferenceSyntaxException("action:" + action);
            }

            // Null parameter types mean the bound action method takes no arguments.
            MethodBinding mb =
                context.getApplication().createMethodBinding(action, null);
            ((UICalendar) component).setAction(mb);
        }

        if (this.actionListener != null) {

            if (!isValueReference(actionListener)) {
                throw new ReferenceSyntaxException(
                    "actionListener:" + actionListener);
            }

            // The listener method must take exactly one ActionEvent.
            MethodBinding mb =
                context.getApplication().createMethodBinding(
                    actionListener,
                    new Class[] {ActionEvent.class});
            ((UICalendar) component).setActionListener(mb);
        }

        // The CSS class attributes are stored as plain strings under the ATTR_ names. No binding
        // is created, so text in expression form is stored as written.
        if (this.tableClass != null) {
            component.getAttributes().put(
                ATTR_TABLE_CLASS,
                this.tableClass);
        }

        if (this.headerClass != null) {
            component.getAttributes().put(
                ATTR_HEADER_CLASS,
                this.headerClass);
        }

        if (this.dayHeaderClass != null) {
            component.getAttributes().put(
                ATTR_DAY_HEADER_CLASS,
                this.dayHeaderClass);
        }

        if (this.dayClass != null) {
            component.getAttributes().put(
                ATTR_DAY_CELL_CLASS,
                this.dayClass);
        }

        if (this.markedDayClass != null) {
            component.getAttributes().put(
                ATTR_MARKED_DAY_CLASS,
                this.markedDayClass);
        }

        if (this.unmarkedDayClass != null) {
            component.getAttributes().put(
                ATTR_UNMARKED_DAY_CLASS,
                this.unmarkedDayClass);
        }

        if (this.newDayClass != null) {
            component.getAttributes().put(
                ATTR_NEWMARKED_DAY_CLASS,
                this.newDayClass);
        }

        if (this.greyedDayClass != null) {
            component.getAttributes().put(
                ATTR_GREYED_DAY_CLASS,
                this.greyedDayClass);
        }

        // Stored under the same "onclick" key as ATTR_ONCLICK, either as a binding or as literal
        // script text.
        if (this.onclick != null) {
            if (isValueReference(this.onclick)) {
                ValueBinding vb =
                    context.getApplication().createValueBinding(this.onclick);
                component.setValueBinding("onclick", vb);
            } else {
                component.getAttributes().put("onclick", this.onclick);
            }
        }

        if (this.neighborIds != null) {
            // Splits on commas only and does no trimming. For example "a, b" gives ["a", " b"],
            // and "a,b," gives ["a", "b"] because trailing empty strings are dropped. The list
            // from Arrays.asList is fixed-size.
            List neighborIdList = Arrays.asList(neighborIds.split(","));
            component.getAttributes().put(ATTR_NEIGHBOR_IDS, neighborIdList);
        }
    }

    /**
     * Get method for the model property
     *
     * @return
     */
    public String getModel()
    {
        return model;
    }

    /**
     * Set method for the model property
     *
     * @param value
     */
    public void setModel(String value)
    {
        this.model = value;
    }

    /**
     * Get method for the month property
     *
     * @return
     */
    public String getMonth()
    {
        return month;
    }

    /**
     * Set method for the month property
     *
     * @param value
     */
    public void setMonth(String value)
    {
        this.month = value;
    }

    /**
     * Get method for the year property
     *
     * @return
     */
    public String getYear()
    {
        return year;
    }

    /**
     * Set method for the year property
     *
     * @param value
     */
    public void setYear(String value)
    {
        this.year = value;
    }

    /**
     * Get method for the dayClass property
     *
     * @return
     */
    public String getDayClass()
    {
        return dayClass;
    }

    /**
     * Set method for the dayClass property
     *
     * @param value
     */
    public void setDayClass(String value)
    {
        this.dayClass = value;
    }

    /**
     * Get method for the dayHeaderClass property
     *
     * @return
     */
    public String getDayHeaderClass()
    {
        return dayHeaderClass;
    }

    /**
     * Set method for the dayHeaderClass property
     *
     * @param string
     */
    public void setDayHeaderClass(String string)
    {
        dayHeaderClass = string;
    }

    /**
     * Get method for the greyedDayClass property
     *
     * @return
     */
    public String getGreyedDayClass()
    {
        return greyedDayClass;
    }

    /**
     * Set method for the greyedDayClass property
     *
     * @param string
     */
    public void setGreyedDayClass(String string)
    {
        greyedDayClass = string;
    }

    /**
     * Get method for the headerClass property
     *
     * @return
     */
    public String getHeaderClass()
    {
        return headerClass;
    }

    /**
     * Set method for the headerClass property
     *
     * @param string
     */
    public void setHeaderClass(String string)
    {
        headerClass = string;
    }

    /**
     * Get method for the markedDayClass property
     *
     * @return
     */
    public String getMarkedDayClass()
    {
        return markedDayClass;
    }

    /**
     * Set method for the markedDayClass property
     *
     * @param string
     */
    public void setMarkedDayClass(String string)
    {
        markedDayClass = string;
    }

    /**
     * Get method for the tableClass property
     *
     * @return
     */
    public String getTableClass()
    {
        return tableClass;
    }

    /**
     * Set method for the tableClass property
     *
     * @param string
     */
    public void setTableClass(String string)
    {
        tableClass = string;
    }

    /**
     * Get method for the newDayClass property
     *
     * @return
     */
    public String getNewDayClass()
    {
        return newDayClass;
    }

    /**
     * Set method for the newDayClass property
     *
     * @param value
     */
    public void setNewDayClass(String value)
    {
        this.newDayClass = value;
    }

    /**
     * Get method for the unmarkedDayClass property
     *
     * @return
     */
    public String getUnmarkedDayClass()
    {
        return unmarkedDayClass;
    }

    /**
     * Set method for the unmarkedDayClass property
     *
     * @param value
     */
    public void setUnmarkedDayClass(String value)
    {
        this.unmarkedDayClass = value;
    }

    /**
     * Get method for the weeks property
     *
     * @return
     */
    public String getWeeks()
    {
        return weeks;
    }

    /**
     * Set method for the weeks property
     *
     * @param value
     */
    public void setWeeks(String value)
    {
        this.weeks = value;
    }

    /**
     * Returns the value of neighborIds.
     *
     * @return String containing a comma-separated list of component IDs.
     */
    public String getNeighborIds()
    {
        return neighborIds;
    }

    /**
     * Sets the value of neighborIds.
     *
     * @param neighborIds The value to assign neighborIds.
     */
    public void setNeighborIds(String neighborIds)
    {
        this.neighborIds = neighborIds;
    }

    /**
     * Returns the value of readOnly.
     *
     * @return Returns the readOnly.
     */
    public String getReadOnly()
    {
        return readOnly;
    }

    /**
     * Sets the value of readOnly.
     *
     * @param readOnly The value to assign readOnly.
     */
    public void setReadOnly(String readOnly)
    {
        this.readOnly = readOnly;
    }

    /**
     * Returns the value of action.
     *
     * @return String representing the MethodBinding reference
     */
    public String getAction()
    {
        return action;
    }

    /**
     * Sets the value of action.
     *
     * @param action The value to assign action.
     */
    public void setAction(String action)
    {
        this.action = action;
    }

    /**
     * Returns the value of actionListener.
     *
     * @return String representing the MethodBinding reference
     */
    public String getActionListener()
    {
        return actionListener;
    }

    /**
     * Sets the value of actionListener.
     *
     * @param actionListener The value to assign actionListener.
     */
    public void setActionListener(String actionListener)
    {
        this.actionListener = actionListener;
    }

    public String getOnclick()
    {
        return onclick;
    }

    public void setOnclick(String string)
    {
        onclick = string;
    }
}
