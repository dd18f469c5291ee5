package com.torvevia.webutil.jsf.controls.components;

import com.torvevia.webutil.jsf.model.CalendarModel;

import java.io.IOException;
import java.util.Calendar;

import javax.faces.component.ActionSource;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.el.ValueBinding;
import javax.faces.event.ActionEvent;
import javax.faces.event.ActionListener;
import javax.faces.event.FacesEvent;
import javax.faces.event.PhaseId;

/**
 * Component information class for the calendar control.
 */
public class UICalendar extends UIComponentBase implements ActionSource
{
    /** component family name */
    static public final String COMPONENT_FAMILY = "com.torvevia.webutil.jsf.controls.Calendar";
    
    /** Marker for a value that is not fixed */
    private static final int VARIABLE_VALUE = -1;
    
    /** The month we want to diplay (default to current if == -1) */
    private int displayMonth = VARIABLE_VALUE;
    /** The year we want to display (default to current if == -1) */
    private int displayYear  = VARIABLE_VALUE;
    
    /** Flag indicating we want a custom number of weeks (defaults to {@link #VARIABLE_VALUE}) */
    private boolean customWeekCount = false;
    /** The custom week count value (if != {@link #VARIABLE_VALUE} */
    private int weeksToRender = VARIABLE_VALUE;
    
    /** Flag marking the month as read only */
    private boolean readOnly = false;
    /** Flag marking the month as being immediate (bypass JSF validation) */
    private boolean immediate = false;
        
    private MethodBinding actionBinding = null;
    private MethodBinding actionListenerBinding = null;
    
    /**
     * Gets the component family.
     * 
     * @return The component family
     */
    public String getFamily()
    {
        return ( COMPONENT_FAMILY );
    }

    /**
     * Clears the cached model when it comes from a binding, so that the binding is read again, and
     * dispatches the encodeXXX call to the appropriate renderer.
     * 
     * @param context The JSF context to use.
     * @throws IOException
     */
    public void encodeBegin(FacesContext context) throws IOException
    {
        if (getValueBinding("model") != null)
        {
            model = null;
        }
        super.encodeBegin(context);
    }
    
    /**
     * Calls to getters and setters may only be made between the call to {@link #encodeBegin(FacesContext)} and the call to
     * {@link #encodeEnd(FacesContext)}, other than encodeXXX calls. Anything outside of this approved period should use the <pre>getValueBinding(name);</pre> call
     * and not this method.
     * 
     * @param name The value binding to record.
     * @param vb The value binding expression.
     */
    public void setValueBinding(String name, ValueBinding vb)
    {
        if (name.equals("model"))
        {
            model = (CalendarModel) vb.getValue(getFacesContext());
        }
        else if (name.equals("weeks"))
        {
            weeksToRender = VARIABLE_VALUE;
            customWeekCount = true;
        }

        super.setValueBinding(name, vb);
    }
    
    private int convertToInt(Object value)
    {
        return (value instanceof Integer) ? ((Integer) value).intValue() : Integer.valueOf(value.toString()).intValue();
    }

    // --
    // Model accessors
    // --
    /** The model bound to the calendar */
    private CalendarModel model;
        
    /**
     * Setter for the component model.
     * 
     * @param model The model to bind the component to; null is interpreted as the component being unbound
     * 
     * @see #getModel()
     */
    public void setModel(CalendarModel model)
    {
        this.model = model;
    }

    /**
     * Getter for the bound model object.
     * 
     * @return The bound model, if applicable
     */
    public CalendarModel getModel()
    {
        if (model == null)
        {
            ValueBinding vb = getValueBinding("model");
            if (vb != null)
            {
                model = (CalendarModel) vb.getValue(getFacesContext());
            }
        }
        
        return model;
    }

    // --
    // Calendar information accessors
    // --
    /**
     * Set the current year to be fixed (overrides binding push)
     * 
     * @param year The value to which to fix the year
     */
    public void setFixedYear(int year)
    {
        this.displayYear = year;
    }

    /**
     * Return the raw year value: the fixed year if set, otherwise the value of the "year" binding.
     * 
     * @return The raw year value, or -1 if neither is available
     */
    private int getRawYearValue()
    {
        if (this.displayYear != VARIABLE_VALUE)
        {
            return displayYear;
        }
        else 
        {
            ValueBinding vb = getValueBinding("year");
            if (vb != null)
            {
                return convertToInt(vb.getValue(getFacesContext()));
            }
            else
            {
                return VARIABLE_VALUE;
            }
        }
    }
    
    /**
     * Set the current month to be fixed (overrides binding push)
     * 
     * @param month The value to which to fix the month
     */
    public void setFixedMonth(int month)
    {
        this.displayMonth = month;
    }

    /**
     * The equivalent to {@link #getRawYearValue()} for month.
     * 
     * @return The raw month value
     */
    private int getRawMonthValue()
    {
        if (displayMonth != VARIABLE_VALUE)
        {
            return displayMonth;
        }
        else
        {
            ValueBinding vb = getValueBinding("month");
            if (vb != null)
            {
                return convertToInt(vb.getValue(getFacesContext()));
            }
            else
            {
                return VARIABLE_VALUE;
            }
        }
    }
    
    /**
     * Generate a calendar instance which is correct for the current calendar locale.
     * 
     * @return The current calendar instance.
     */
    private Calendar getCurrentCalendar()
    {
        Calendar currentCalendar = Calendar.getInstance(getFacesContext().getViewRoot().getLocale());
        int rawYear = getRawYearValue();
        int rawMonth = getRawMonthValue();
        
        if (rawYear != VARIABLE_VALUE)
        {
            currentCalendar.set(Calendar.YEAR, rawYear);
        }
        if (rawMonth != VARIABLE_VALUE)
        {
            currentCalendar.set(Calendar.DATE, 1);
            currentCalendar.set(Calendar.MONTH, rawMonth);
        }
        
        return currentCalendar;
    }
    
    /**
     * Gets the current year to display. May be fixed or a binding.
     * 
     * @return The calendar year.
     */
    public int getYear()
    {
        return getCurrentCalendar().get(Calendar.YEAR);
    }

    /**
     * <p>Get the current month to display. This should not be directly used by all implementations. However, this method encapsulates the logic to
     * use a binding or fixed value (hard set/unset).</p>
     * 
     * <p>Note that the month value (Calendar.MONTH) starts at 0.</p>
     * 
     * @return The month value
     */
    public int getMonth()
    {
        return getCurrentCalendar().get(Calendar.MONTH);
    }
    
    /**
     * Get the number of weeks in a given month.
     * 
     * @return The number of weeks in the current month
     */
    public int getWeekCount()
    {
        final Calendar cal = getCurrentCalendar();
        // Week 1 holds day 1, so the count is that of rows starting on the locale's first weekday.
        cal.setMinimalDaysInFirstWeek(1);
        return cal.getActualMaximum(Calendar.WEEK_OF_MONTH);
    }
    
    /**
     * Sets the weeks to render when set as a fixed value
     * 
     * @param weeksToRender The number of weeks to render
     */
    public void setWeeksToRender(int weeksToRender)
    {
        this.customWeekCount = true;
        
        if (weeksToRender >= 0)
        {
            this.weeksToRender = weeksToRender;
        }
        else
        {
            throw new IllegalArgumentException("weeksToRender=" + weeksToRender);
        }
    }

    /**
     * Get the number of weeks to render. Can either be the absolute number or deduced based on the
     * number of weeks in the month being rendered.
     * 
     * @return The number of weeks to render.
     */
    public int getWeeksToRender()
    {
        if (!customWeekCount)
        {
            return getWeekCount();
        }
        if (weeksToRender == VARIABLE_VALUE)
        {
            // Resolve the value binding
            ValueBinding vb = getValueBinding("weeks");
            return convertToInt(vb.getValue(getFacesContext()));
        }
        else
        {
            return weeksToRender;
        }
    }
    
    /**
     * Getter for the onclick JavaScript event.
     * 
     * @return The onclick JavaScript event.
     */
    public String getOnClick()
    {
        String rawOnclickValue = null;
        
        // Load rawOnclickValue, checking for a binding if needed.
        ValueBinding vb = getValueBinding("onclick");
        if (vb != null)
        {
            Object value = vb.getValue(getFacesContext());
            rawOnclickValue = (value == null) ? null : value.toString();
        }
        else if (getAttributes().containsKey("onclick"))
        {
            rawOnclickValue = (String) getAttributes().get("onclick");
        }
        
        return rawOnclickValue;
    }

    /**
     * Getter indicating if the calendar is set to be read-only
     * @return true if set in a read-only mode, false otherwise
     */
    public boolean isReadOnly()
    {
        ValueBinding vb = getValueBinding("readOnly");
        if (vb != null)
        {
            return ((Boolean)vb.getValue(getFacesContext())).booleanValue();
        }
        else 
        {
            return this.readOnly;
        }
    }
    
    /**
     * Sets the readonly flag
     * @param readOnly true if the calendar is read-only
     */
    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }
    
    /**
     * Returns the "immediate" flag
     */
    public boolean isImmediate() 
    {
        return immediate;
    }
    
    /**
     * Sets "immediate" flag
     */
    public void setImmediate(boolean immediate) 
    {
        this.immediate = immediate;
    }
    
    /**
     * Adds an {@link ActionListener} instance to the calendar control.
     * 
     * @param actionListener The {@link ActionListener} to add.
     */
    public void addActionListener(ActionListener actionListener)
    {
        addFacesListener(actionListener);
    }
    
    /**
     * Gets the action binding ({@link MethodBinding}) to call when an instance of {@link ActionEvent} is processed.
     * 
     * @return The {@link MethodBinding} to call when processing {@link ActionEvent} instances.
     */
    public MethodBinding getAction()
    {
        return this.actionBinding;
    }
    
    /**
     * Gets the action listener binding ({@link MethodBinding}) to call when an instance of {@link ActionEvent} is processed.
     * 
     * @return The action listener {@link MethodBinding} that should be called.
     */
    public MethodBinding getActionListener()
    {
        return this.actionListenerBinding;
    }
    
    /**
     * Gets a list of {@link ActionListener} instances currently added to this calendar component.
     * 
     * @return An array of {@link ActionListener} instances that are added to this calendar component.
     */
    public ActionListener[] getActionListeners()
    {
        return (ActionListener[]) getFacesListeners(ActionListener.class);
    }
    
    /**
     * Removes an {@link ActionListener} instance from the calendar component.
     * 
     * @param actionListener The {@link ActionListener} to remove from the component.
     */
    public void removeActionListener(ActionListener actionListener)
    {
        removeFacesListener(actionListener);
    }
    
    /**
     * Sets the action binding ({@link MethodBinding}) to call when an instance of {@link ActionEvent} is processed.
     * 
     * @param action The {@link MethodBinding} to call when an {@link ActionEvent} is processed.
     */
    public void setAction(MethodBinding action)
    {
        this.actionBinding = action;
    }

    /**
     * Sets the action listener binding ({@link MethodBinding}) to call when an instance of {@link ActionEvent} is processed.
     * 
     * @param actionListener The {@link MethodBinding} that should be called for the {@link ActionEvent}.
     */
    public void setActionListener(MethodBinding actionListener)
    {
        this.actionListenerBinding = actionListener;
    }
    
    public void broadcast(FacesEvent event)
    {
        super.broadcast(event);
        
        if (event instanceof ActionEvent && actionListenerBinding != null)
        {
            actionListenerBinding.invoke(getFacesContext(), new Object[] { event });
        }
        
        ActionListener appListener = getFacesContext().getApplication().getActionListener();
        if(appListener != null && event instanceof ActionEvent)
        {
            appListener.processAction((ActionEvent) event);
        }
    }
    
    public void queueEvent(FacesEvent event)
    {
        if ((event != null) && (event instanceof ActionEvent))
        {
            event.setPhaseId((isImmediate() ? PhaseId.APPLY_REQUEST_VALUES : PhaseId.INVOKE_APPLICATION));
        }
        
        super.queueEvent(event);
    }

    /**
     * Mark the state of the {@link UIComponent} so it can later be reinstantiated via the {@link #restoreState(FacesContext, Object)} call.
     * 
     * @param _context The JSF context to use.
     * @return The state object to be saved.
     */
    public Object saveState(FacesContext _context)
    {
        Object[] _values = new Object[10];        

        _values[0] = super.saveState(_context);
        _values[1] = saveAttachedState(_context, this.model);
        _values[2] = new Integer(this.displayMonth);
        _values[3] = new Integer(this.displayYear);
        _values[4] = ((this.customWeekCount) ? Boolean.TRUE : Boolean.FALSE);
        _values[5] = new Integer(this.weeksToRender);
        _values[6] = ((this.readOnly) ? Boolean.TRUE : Boolean.FALSE);
        _values[7] = ((this.immediate) ? Boolean.TRUE : Boolean.FALSE);
        _values[8] = saveAttachedState(_context, this.actionBinding);
        _values[9] = saveAttachedState(_context, this.actionListenerBinding);
        
        return ( _values);
    }

    /**
     * Restore the state of a previously saved {@link UIComponent} instance and initialize this component.
     * 
     * @param _context The JSF context to use.
     * @param _state The saved state of the component to restore.
     */
    public void restoreState(FacesContext _context, Object _state)
    {
        Object[] _values = (Object[]) _state;
        
        super.restoreState(_context, _values[0]);
        this.model = (CalendarModel) restoreAttachedState(_context, _values[1]);
        this.displayMonth = ((Integer) _values[2]).intValue();
        this.displayYear = ((Integer) _values[3]).intValue();
        this.customWeekCount = ((Boolean) _values[4]).booleanValue();
        this.weeksToRender = ((Integer) _values[5]).intValue();
        this.readOnly = ((Boolean) _values[6]).booleanValue();
        this.immediate = ((Boolean) _values[7]).booleanValue();
        this.actionBinding = (MethodBinding) restoreAttachedState(_context, _values[8]);
        this.actionListenerBinding = (MethodBinding) restoreAttachedState(_context, _values[9]);
    }
}
