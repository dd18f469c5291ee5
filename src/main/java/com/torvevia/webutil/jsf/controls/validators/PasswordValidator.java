package com.torvevia.webutil.jsf.controls.validators;

import com.torvevia.webutil.ClientUtils;

import java.io.Serializable;
import java.util.ResourceBundle;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.html.HtmlInputSecret;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

/**
 * A custom validator that validates that two input fields
 * have equal values.
 */
public class PasswordValidator implements Validator, Serializable {

    /**
     * Empty constructor; without the components set, validation always fails.
     */
    public PasswordValidator() {
    }

    /**
     * Public Constructor Just saves the components that are passed in.
     * 
     * firstVal is generally the password field
     * secondVal is generally the confirm password field
     * 
     * @param firstVal corresponds to the first value input component
     * @param secondVal corresponds to the second value input component
     * @param resBundle to get localized error message
     * @param errMsgId of error message
     */
    public PasswordValidator(HtmlInputSecret firstVal,
        HtmlInputSecret secondVal,
        String resBundle,
        String errMsgId) {
        // Both fields must be the same component instances this validator is attached to, because
        // validate compares them by identity.
        m_password = firstVal;
        m_confirm = secondVal;
        m_bundleName = resBundle;
        m_errorMsgId = errMsgId;
    }

    /**
     * Compares the two fields' values and fails with the localized message when they differ.
     */
    public void validate(FacesContext context, UIComponent component, Object value)
        throws ValidatorException {

       // With the no-argument constructor both fields stay null, so every validation fails with an
       // empty message.
       if(null == m_password || null == m_confirm) {
            throw new ValidatorException(
                new FacesMessage(
                    FacesMessage.SEVERITY_ERROR,
                    "",
                    ""));
        }
        // Refuses any component other than the two it was built with.
        if (component != m_password && component != m_confirm) {
             throw new ValidatorException(
                new FacesMessage(
                    FacesMessage.SEVERITY_ERROR,
                    "",
                    ""));
       }

       //skip the equals check if both fields still have a submitted value
       if(null != m_password.getSubmittedValue() && null != m_confirm.getSubmittedValue())
           return;

        String firstValue;
        String secondValue;
        //the component being validated is the first component (passed in constructor)
        if (component == m_password) {
            // value is the one being validated for this field, while the other field's value comes
            // from getValue(); both are cast to String.
            firstValue = (String) value;
            secondValue = (String) m_confirm.getValue();
        } //the component being validated is the second component (passed in constructor)
        else {
            firstValue = (String) m_password.getValue();
            secondValue = (String) value;
        }

        //the passwords are not equal, throw an error
        if (!firstValue.equals(secondValue)) {
            // The summary stays empty unless a message id was supplied; the bundle is looked up
            // for the current view's locale.
            String message = "";
            if(null != m_errorMsgId) {
                ResourceBundle resBundle =
                    ClientUtils.getBundle(m_bundleName, context.getViewRoot().getLocale());
                message = ClientUtils.getLocalizedString(resBundle, m_errorMsgId);
            } 
            throw new ValidatorException(
                    new FacesMessage(
                        FacesMessage.SEVERITY_ERROR,
                        message,
                        ""));
        }
    }

    protected HtmlInputSecret m_password = null;
    protected HtmlInputSecret m_confirm = null;
    protected String m_bundleName = null;
    protected String m_errorMsgId = null;
}
