package com.torvevia.webutil.jsf.controls.components;

import com.torvevia.webutil.ClientUtils;
import com.torvevia.webutil.jsf.model.ServerGroupList;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.ValueBinding;
import javax.faces.event.ValueChangeEvent;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

/**
 * The JSF component for the Select Server View.
 */
public class UISelectServer extends UIInput {

    /**
     * The standard component type for this component.
     */
    public static final String COMPONENT_TYPE =
            "com.torvevia.webutil.jsf.controls.SelectServer";

    /**
     * The standard component family for this component.
     */
    public static final String COMPONENT_FAMILY =
            "com.torvevia.webutil.jsf.controls.SelectServer";

    /* ************** Properties managed directly by this component ************** */
    /**
     * The text to associate with the first radio button.
     */
    private String radio1Text;

    /**
     * The text to associate with the second radio button.
     */
    private String radio2Text;

    /**
     * The text to associate with the third radio button.
     */
    private String radio3Text;

    /**
     * The event handler for onchange.
     */
    private String onchange;

    /**
     * The event handler for onclick.
     */
    private String onclick;

    /**
     * The event handler for onselect.
     */
    private String onselect;

    /**
     * The CSS style to render.
     */
    private String style;

    /**
     * The CSS style class to render.
     */
    private String styleClass;

    /**
     * The CSS class for disabled elements.
     */
    private String disabledClass;

    /**
     * The CSS class for enabled elements.
     */
    private String enabledClass;

    /**
     * The CSS class to apply to the dropdown.
     */
    private String dropdownClass;

    /**
     * The CSS style to render to apply to the dropdown.
     */
    private String dropdownStyle;

    /**
     * Is this component disabled.
     */
    private boolean disabled;

    /**
     * The option for choosing a server group: 0, 1 or 2. Choice 1 takes the server group from the first
     * dropdown, choice 2 from the second dropdown.
     */
    private Integer serverGroupChoice;

    /**
     * The server group ID to use.
     */
    private Integer selectedServerGroup;

    /**
     * Whether this component was just submitted.
     */
    private boolean submitted = false;

    /**
     * The submitted choice of server.
     */
    private String submittedServerGroupChoice = null;

    /**
     * The submitted value for the first dropdown.
     */
    private String submittedDropdownValue1 = null;

    /**
     * The submitted value for the second dropdown.
     */
    private String submittedDropdownValue2 = null;

    /* ************** Object creation/Initialization ************** */
    /**
     * Creates a new UISelectServer component.
     */
    public UISelectServer() {

        // The renderer type reuses the component type string, so the renderer must be registered
        // under that same identifier.
        setRendererType(COMPONENT_TYPE);
    }

    /**
     * Gets the component family for the JSF component.
     *
     * @return the component family for this component.
     */
    @Override
    public String getFamily() {
        return COMPONENT_FAMILY;
    }

    /**
     * Gets the style class to apply to this component.
     *
     * @return the specified style class.
     */
    public String getStyleClass() {

        // A value binding for the attribute takes precedence over the locally set field, and the
        // other getters follow the same rule. With a binding, the setter's value is only read
        // again after the binding is removed.
        final ValueBinding vb = getValueBinding("styleClass");

        if (null != vb) {
            return (String) vb.getValue(this.getFacesContext());
        } else {
            return this.styleClass;
        }
    }

    /**
     * Sets the style class to apply to this component.
     *
     * @param inVal the specified style class.
     */
    public void setStyleClass(final String inVal) {
        styleClass = inVal;
    }

    /**
     * Gets the style class to apply to disabled elements.
     *
     * @return the specified style class.
     */
    public String getDisabledClass() {

        final ValueBinding vb = getValueBinding("disabledClass");

        if (null != vb) {
            return (String) vb.getValue(this.getFacesContext());
        } else {
            return this.disabledClass;
        }
    }

    /**
     * Sets the style class to apply to disabled elements.
     *
     * @param inVal the specified style class.
     */
    public void setDisabledClass(final String inVal) {
        disabledClass = inVal;
    }

    /**
     * Gets the style class to apply to enabled elements.
     *
     * @return the specified style class.
     */
    public String getEnabledClass() {

        final ValueBinding vb = getValueBinding("enabledClass");

        if (null != vb) {
            return (String) vb.getValue(this.getFacesContext());
        } else {
            return this.enabledClass;
        }
    }

    /**
     * Sets the style class to apply to enabled elements.
     *
     * @param inVal the specified style class.
     */
    public void setEnabledClass(final String inVal) {
        enabledClass = inVal;
    }

    /**
     * Gets the script to execute when the component looses focus.
     *
     * @return the script to execute when the component looses focus.
     */
    public String getOnchange() {

        final ValueBinding vb = getValueBinding("onchange");

        if (null != vb) {
            return (String) vb.getValue(this.getFacesContext());
        } else {
            return this.onchange;
        }
    }

    /**
     * Sets the script to execute when the component looses focus.
     *
     * @param inVal the script to execute when the component looses focus.
     */
    public void setOnchange(final String inVal) {
        onchange = inVal;
    }

    /**
     * Gets the script to execute when the component is selected.
     *
     * @return the script to execute when the component is selected.
     */
    public String getOnclick() {

        final ValueBinding vb = getValueBinding("onclick");

        if (null != vb) {
            return (String) vb.getValue(this.getFacesContext());
        } else {
            return this.onclick;
        }
    }

    /**
     * Sets the script to execute when the component is selected.
     *
     * @param inVal the script to execute when the component is selected.
     */
    public void setOnclick(final String inVal) {
        onclick = inVal;
    }

    /**
     * Returns whether this component is disabled.
     *
     * @return whether this component is disabled.
     */
    public boolean getDisabled() {

        final ValueBinding vb = getValueBinding("disabled");

        if (null != vb) {
            // A bound "disabled" expression must give a non-null Boolean, because the result is
            // cast and unboxed.
            return ((Boolean) vb.getValue(this.getFacesContext())).booleanValue();
        } else {
            return this.disabled;
        }
    }

    /**
     * Sets whether this component is disabled.
     *
     * @param inVal whether this component is disabled.
     */
    public void setDisabled(final boolean inVal) {
        disabled = inVal;
    }

    /**
     * Gets the text to associate with the first radio button.
     *
     * @return the text to associate with the first radio button.
     */
    public String getRadio1Text() {

        final ValueBinding vb = getValueBinding("radio1Text");

        if (null != vb) {
            return (String) vb.getValue(this.getFacesContext());
        } else {
            return this.radio1Text;
        }
    }

    /**
     * Sets the text to associate with the first radio button.
     *
     * @param inVal the text to associate with the first radio button.
     */
    public void setRadio1Text(final String inVal) {
        radio1Text = inVal;
    }

    /**
     * Gets the text to associate with the second radio button.
     *
     * @return the text to associate with the second radio button.
     */
    public String getRadio2Text() {

        final ValueBinding vb = getValueBinding("radio2Text");

        if (null != vb) {
            return (String) vb.getValue(this.getFacesContext());
        } else {
            return this.radio2Text;
        }
    }

    /**
     * Sets the text to associate with the second radio button.
     *
     * @param inVal the text to associate with the second radio button.
     */
    public void setRadio2Text(final String inVal) {
        radio2Text = inVal;
    }

    /**
     * Gets the text to associate with the third radio button.
     *
     * @return the text to associate with the third radio button
     */
    public String getRadio3Text() {

        final ValueBinding vb = getValueBinding("radio3Text");

        if (null != vb) {
            return (String) vb.getValue(this.getFacesContext());
        } else {
            return this.radio3Text;
        }
    }

    /**
     * Sets the text to associate with the third radio button.
     *
     * @param inVal the text to associate with the third radio button.
     */
    public void setRadio3Text(final String inVal) {
        radio3Text = inVal;
    }

    /**
     * Gets the CSS class to associate with the dropdown menu.
     *
     * @return the CSS class.
     */
    public String getDropdownClass() {

        final ValueBinding vb = getValueBinding("dropdownClass");

        if (null != vb) {
            return (String) vb.getValue(this.getFacesContext());
        } else {
            return this.dropdownClass;
        }
    }

    /**
     * Sets the style class to associate with the dropdown menu.
     *
     * @param inVal the CSS class.
     */
    public void setDropdownClass(final String inVal) {
        dropdownClass = inVal;
    }

    /**
     * Gets the CSS style to associate with the dropdown menu.
     *
     * @return the CSS style.
     */
    public String getDropdownStyle() {

        final ValueBinding vb = getValueBinding("dropdownStyle");

        if (null != vb) {
            return (String) vb.getValue(this.getFacesContext());
        } else {
            return this.dropdownStyle;
        }
    }

    /**
     * Sets the CSS style to associate with the dropdown menu.
     *
     * @param inVal the CSS style.
     */
    public void setDropdownStyle(final String inVal) {
        dropdownStyle = inVal;
    }

    /**
     * Gets the desired javascript to run when the user selects from a dropdown.
     *
     * @return the desired javascript.
     */
    public String getOnselect() {

        final ValueBinding vb = getValueBinding("onselect");
        if (null != vb) {
            return (String) vb.getValue(this.getFacesContext());
        } else {
            return this.onselect;
        }
    }

    /**
     * Sets the desired javascript to run when the user selects from a dropdown.
     *
     * @param inVal the desired javascript.
     */
    public void setOnselect(final String inVal) {
        onselect = inVal;
    }

    /**
     * Gets the CSS style for the component.
     *
     * @return the CSS style.
     */
    public String getStyle() {

        final ValueBinding vb = getValueBinding("style");
        if (null != vb) {
            return (String) vb.getValue(this.getFacesContext());
        } else {
            return this.style;
        }
    }

    /**
     * Sets the CSS style for the component.
     *
     * @param inVal the CSS style.
     */
    public void setStyle(final String inVal) {
        style = inVal;
    }

    /**
     * Gets the list of server groups associated with the component.
     *
     * @return the list of server groups associated with the component.
     */
    public List getServerGroupList() {

        // The server group list comes only from a value binding. There is no local field, so
        // without a binding this returns null.
        final ValueBinding vb = getValueBinding("serverGroupList");
        if (null != vb) {
            return (List) vb.getValue(this.getFacesContext());
        } else {
            return null;
        }
    }

    /**
     * Gets the server group choice for the user.
     *
     * @return the server group choice for the user.
     */
    public Integer getServerGroupChoice() {

        final ValueBinding vb = getValueBinding("serverGroupChoice");
        if (null != vb) {
            return (Integer) vb.getValue(this.getFacesContext());
        } else {
            return this.serverGroupChoice;
        }
    }

    /**
     * Sets the server group choice for the user.
     *
     * @param inVal the server group choice for the user.
     */
    public void setServerGroupChoice(final Integer inVal) {
        serverGroupChoice = inVal;
    }

    /**
     * Gets the selected server group for the user.
     *
     * @return the selected server group for the user.
     */
    public Integer getSelectedServerGroup() {

        final ValueBinding vb = getValueBinding("selectedServerGroup");
        if (null != vb) {
            return (Integer) vb.getValue(this.getFacesContext());
        } else {
            return this.selectedServerGroup;
        }
    }

    /**
     * Sets the selected server group for the user.
     *
     * @param inVal the selected server group for the user.
     */
    public void setSelectedServerGroup(final Integer inVal) {
        selectedServerGroup = inVal;
    }

    /**
     * Stores the submitted values and marks the component as submitted.
     *
     * @param newServerGroupChoice the submitted server group choice for the user.
     * @param newDropdownValue1 the submitted value in the first dropdown.
     * @param newDropdownValue2 the submitted value in the second dropdown.
     */
    public void setSubmittedValues(final String newServerGroupChoice, final String newDropdownValue1, final String newDropdownValue2) {
        // The flag lets validate run. The raw strings are kept unparsed until validate converts
        // them.
        submitted = true;
        this.submittedServerGroupChoice = newServerGroupChoice;
        this.submittedDropdownValue1 = newDropdownValue1;
        this.submittedDropdownValue2 = newDropdownValue2;
    }

    /**
     * Saves the current state of this <code>UISelectServer</code>.
     *
     * @param _context the FacesContext
     * @return Object
     */
    @Override
    public Object saveState(final FacesContext _context) {

        // The slot order here must match restoreState exactly, and the array size must grow with
        // any new field. Slot 0 carries the UIInput state. The submitted fields and flag are not
        // saved, so they last only for the request that set them.
        final Object[] _values = new Object[16];

        _values[0] = super.saveState(_context);
        _values[1] = this.radio1Text;
        _values[2] = this.radio2Text;
        _values[3] = this.radio3Text;
        _values[4] = this.onchange;
        _values[5] = this.onclick;
        _values[6] = this.onselect;
        _values[7] = this.style;
        _values[8] = this.styleClass;
        _values[9] = this.disabledClass;
        _values[10] = this.enabledClass;
        _values[11] = this.dropdownClass;
        _values[12] = this.dropdownStyle;
        // Storing an explicit Boolean means slot 13 is never null, which the unboxing in
        // restoreState relies on.
        _values[13] = disabled ? Boolean.TRUE : Boolean.FALSE;
        _values[14] = serverGroupChoice;
        _values[15] = selectedServerGroup;

        return _values;

    }

    /**
     * Restores the components state from the saved state information.
     *
     * @param _context the FacesContext.
     * @param _state the saved component tree state.
     */
    @Override
    public void restoreState(final FacesContext _context, final Object _state) {

        final Object _values[] = (Object[]) _state;

        super.restoreState(_context, _values[0]);
        this.radio1Text = (String) _values[1];
        this.radio2Text = (String) _values[2];
        this.radio3Text = (String) _values[3];
        this.onchange = (String) _values[4];
        this.onclick = (String) _values[5];
        this.onselect = (String) _values[6];
        this.style = (String) _values[7];
        this.styleClass = (String) _values[8];
        this.disabledClass = (String) _values[9];
        this.enabledClass = (String) _values[10];
        this.dropdownClass = (String) _values[11];
        this.dropdownStyle = (String) _values[12];
        // Unboxing relies on saveState having stored Boolean.TRUE or Boolean.FALSE.
        disabled = (Boolean) _values[13];
        this.serverGroupChoice = (Integer) _values[14];
        this.selectedServerGroup = (Integer) _values[15];
    }

    /**
     * Updates the model with the user's server group selection.
     *
     * @param context the FacesContext.
     */
    public void updateModel(final FacesContext context) {
        // Perform "standard" checks per the JSF specification
        if (null == context) {
            throw new NullPointerException();
        }

        // An invalid component leaves the model untouched, so bad input from validate never
        // reaches the bindings.
        if (!isValid()) {
            return; // Skip update model if invalid
        }

        // Without a server group choice there is nothing to update
        if (null == this.serverGroupChoice) {
            // The local field is read directly, not through the getter, because validate stores
            // the accepted choice locally through the setter.
            return;
        }

        try {
            ValueBinding vb = getValueBinding("serverGroupChoice");
            if (vb != null) {
                // After the value is pushed, the local copy is cleared so the binding stays the
                // only source. Without a binding the local value is kept.
                vb.setValue(context, this.serverGroupChoice);
                this.serverGroupChoice = null;
            }
            // A null selected group is not pushed, so choice 0 leaves the bound group as it was.
            if (this.selectedServerGroup != null) {
                vb = getValueBinding("selectedServerGroup");
                if (vb != null) {
                    vb.setValue(context, this.selectedServerGroup);
                    this.selectedServerGroup = null;
                }
            }
        } catch (final Exception e) {
            // Any failure while writing to a binding becomes an error message on this component
            // and marks it invalid, rather than propagating.
            context.addMessage(getClientId(context), new FacesMessage(FacesMessage.SEVERITY_ERROR, ClientUtils
                    .getLocalizedMessage(e, context.getViewRoot().getLocale()), ""));
            setValid(false);
        }
    }

    /**
     * Validates the user's entry, adds messages for any errors, and fires any value change events.
     *
     * @param context The FacesContext.
     */
    public void validate(final FacesContext context) {
        // Perform "standard" checks per the JSF specification
        if (null == context) {
            throw new NullPointerException();
        }

        // Without a prior setSubmittedValues call there is no request input to check, so the
        // current values are left alone.
        if (!this.submitted) {
            return; // Skip validation if not submitted
        }

        Integer newServerGroupChoice = null;
        Integer newDropdownValue1 = null;
        Integer newDropdownValue2 = null;

        try {
            // Integer.valueOf throws NumberFormatException on non-numeric text such as "abc". The
            // catch marks the component invalid, and every later step is then skipped through
            // isValid.
            newServerGroupChoice = (null != this.submittedServerGroupChoice ? Integer.valueOf(this.submittedServerGroupChoice) : null);
            newDropdownValue1 = (null != this.submittedDropdownValue1 ? Integer.valueOf(this.submittedDropdownValue1) : null);
            newDropdownValue2 = (null != this.submittedDropdownValue2 ? Integer.valueOf(this.submittedDropdownValue2) : null);
        } catch (final Exception e) {
            context.addMessage(getClientId(context), new FacesMessage(FacesMessage.SEVERITY_ERROR, ClientUtils
                    .getLocalizedMessage(e, context.getViewRoot().getLocale()), ""));
            setValid(false);
        }

        // Get the resource bundle for the error messages
        final Locale locale = context.getViewRoot().getLocale();
        // The bundle is loaded before the checks because several of them use its messages.
        final ResourceBundle resource = ClientUtils.getBundle("com.torvevia.webutil.jsf.Strings", locale);

        // Required validation
        if (isValid()) {
            if (isRequired()) {
                // When required, a choice must be present. Choice 0 needs no dropdown value, while
                // choices 1 and 2 need their own dropdown.
                if (newServerGroupChoice == null) {
                    // Here if this field was required and it is empty. 
                    context.addMessage(getClientId(context), new FacesMessage(FacesMessage.SEVERITY_ERROR, resource
                            .getString("MessageMustChooseServer"), ""));
                    setValid(false);
                } else if (newServerGroupChoice.intValue() == 1) {
                    // The first dropdown value is required for choice 1.
                    if (null == newDropdownValue1) {
                        // Here if dropdown1 value is empty. 
                        context.addMessage(getClientId(context), new FacesMessage(FacesMessage.SEVERITY_ERROR, resource
                                .getString("MessageMustChooseServerGroup"), ""));
                        setValid(false);
                    }
                } else if (newServerGroupChoice.intValue() == 2) {
                    // The second dropdown value is required for choice 2.
                    if (null == newDropdownValue2) {
                        // Here if dropdown2 value is empty. 
                        context.addMessage(getClientId(context), new FacesMessage(FacesMessage.SEVERITY_ERROR, resource
                                .getString("MessageMustChooseServerGroup"), ""));
                        setValid(false);
                    }
                }
            } // else not required and empty is OK
        }

        // The choice must be 0, 1 or 2. Choice 1 takes the first dropdown, choice 2 the second,
        // and the selected server group must be found in the server group list.
        Integer newSelectedServerGroup = null;
        if (isValid() && newServerGroupChoice != null) {
            final int newChoice = newServerGroupChoice;
            // Values outside 0 to 2 are rejected even when the field is not required.
            if (newChoice != 0 && newChoice != 1 && newChoice != 2) {
                context.addMessage(getClientId(context), new FacesMessage(FacesMessage.SEVERITY_ERROR, resource
                        .getString("MessageMustChooseServer"), ""));
                setValid(false);
            } else {
                // Choice 0 leaves newSelectedServerGroup null, so the list lookup below is skipped
                // for it.
                if (1 == newChoice) {
                    newSelectedServerGroup = newDropdownValue1;
                } else if (2 == newChoice) {
                    newSelectedServerGroup = newDropdownValue2;
                }

                if (null != newSelectedServerGroup) {
                    // Determine if the new selection matches an item on the list.
                    if (findMatch(newSelectedServerGroup, getServerGroupList()) == false) {
                        context.addMessage(getClientId(context), new FacesMessage(FacesMessage.SEVERITY_ERROR, resource
                                .getString("MessageMustChooseServerGroup"), ""));
                        setValid(false);
                    }
                }
            }
        }

        // Validators and listeners receive a two-element Integer array holding the choice and the
        // selected group. For example, choice 1 with dropdown 1 set to "7" gives {1, 7}, and
        // choice 0 gives {0, null}.
        final Integer[] newValue = new Integer[2];
        newValue[0] = newServerGroupChoice;
        newValue[1] = newSelectedServerGroup;

        // Run the attached validators
        if (isValid()) {
            // Attached validators run only after the built-in checks pass and a choice exists, so
            // they never see a null choice.
            if (newServerGroupChoice != null) {
                // Only validate if the base validation has passed and a choice was made.
                validateValue(context, newValue);
            }
        }

        // Store the new data
        if (isValid()) {
            if (newServerGroupChoice != null) {
                boolean valueChanged = false;
                // The previous choice is read through the getter, from the binding when one
                // exists, before the local value is overwritten.
                final Integer previousChoice = getServerGroupChoice();
                setServerGroupChoice(newServerGroupChoice);
                // Values are compared by int value rather than by reference, since separate
                // Integer objects of equal value must not count as a change.
                if (previousChoice == null || newServerGroupChoice.intValue() != previousChoice.intValue()) {
                    valueChanged = true;
                }
                final Integer previousGroup = getSelectedServerGroup();
                // Only choices 1 and 2 replace the selected group. Choice 0 keeps the previous
                // group, although the event's new value carries null for it.
                if (newServerGroupChoice.intValue() == 1 || newServerGroupChoice.intValue() == 2) {
                    if (newSelectedServerGroup != null) {
                        setSelectedServerGroup(newSelectedServerGroup);
                        if (previousGroup == null || newSelectedServerGroup.intValue() != previousGroup.intValue()) {
                            valueChanged = true;
                        }
                    }
                }

                // Clears the raw strings so they are not parsed again. The submitted flag is not
                // reset by this call.
                setSubmittedValues(null, null, null);

                // Only fire the value change event if the local value changed
                if (valueChanged) {
                    final Integer[] previousValue = new Integer[2];
                    previousValue[0] = previousChoice;
                    previousValue[1] = previousGroup;
                    queueEvent(new ValueChangeEvent(this, previousValue, newValue));
                }
            }
        }
    }

    /**
     * Runs the validators attached to this component and adds messages for any errors.
     *
     * @param context The FacesContext.
     * @param newValue The updated value to validate.
     */
    protected void validateValue(final FacesContext context, final Object newValue) {
        if (!isValid()) {
            return;
        }

        // Call the individual validators attached to this UI component
        final Validator[] validators = getValidators();
        // Every validator runs even after one fails, so all of their messages are collected.
        if ((null != validators) && (validators.length > 0)) {
            for (int i = 0; i < validators.length; i++) {
                final Validator validator = validators[i];
                try {
                    validator.validate(context, this, newValue);
                } catch (final ValidatorException ve) {
                    // If throw, validation failed -- add a message
                    setValid(false);
                    final FacesMessage message = ve.getFacesMessage();
                    if (null != message) {
                        // The severity is forced to error whatever the validator set.
                        message.setSeverity(FacesMessage.SEVERITY_ERROR);
                        context.addMessage(getClientId(context), message);
                    }
                }
            }
        }

        // Call the container validator attached to this UI component
        if (null != getValidator()) {
            try {
                // Only a ValidatorException wrapped in the EvaluationException counts as a
                // validation failure. Any other cause is rethrown to the caller.
                getValidator().invoke(context, new Object[] {context, this, newValue});
            } catch (final EvaluationException ee) {
                if (ee.getCause() instanceof ValidatorException) {
                    final ValidatorException ve = (ValidatorException) ee.getCause();
                    // If throw, validation failed -- add a message
                    setValid(false);
                    final FacesMessage message = ve.getFacesMessage();
                    if (null != message) {
                        message.setSeverity(FacesMessage.SEVERITY_ERROR);
                        context.addMessage(getClientId(context), message);
                    }
                } else {
                    throw ee;
                }
            }
        }

    }

    /**
     * Checks whether the serverGroup has a matching record in the list.
     *
     * @param value the serverGroup to check for in the list.
     * @param serverGroupList the list of server groups to check against.
     * @return true if the list contains a matching serverGroup.
     */
    private boolean findMatch(final Integer value, final List serverGroupList) {
        // A null value never matches, even if the list holds null entries.
        if (null == value) {
            return false;
        }

        final Iterator itor = serverGroupList.iterator();
        while (itor.hasNext()) {
            // List entries must be ServerGroupList.ServerGroup instances, or the cast fails. Null
            // entries are skipped.
            final ServerGroupList.ServerGroup group = (ServerGroupList.ServerGroup) itor.next();
            // Matching is by the int ID field only.
            if (null != group && group.ID == value.intValue()) {
                return true;
            }
        }
        return false;
    }

}
