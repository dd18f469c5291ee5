/*
 * Each test posts to a page through Web to get a FacesContext. It adds HtmlInputSecret fields
 * straight to the view root, holding submitted values as if posted, and attaches the same
 * PasswordValidator to both fields. Then it runs processValidators and reads each field's validity
 * and the queued messages. Web.start runs before each test and Web.stop once after all of them.
 */
package com.torvevia.webutil.jsf.controls.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvevia.webutil.jsf.Web;

import javax.faces.component.UIInput;
import javax.faces.component.html.HtmlInputSecret;
import javax.faces.context.FacesContext;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** C9: a password and its confirmation must match, checked when JSF validates the posted form. */
public class PasswordValidatorTest {
    @Before
    public void start() { Web.start(); }

    @AfterClass
    public static void stop() { Web.stop(); }

    static HtmlInputSecret field(FacesContext fc, String id, String posted) {
        HtmlInputSecret field = new HtmlInputSecret();
        field.setId(id);
        field.setSubmittedValue(posted);
        // Adding the field to the view root is what lets processValidators reach it and run its
        // validators.
        fc.getViewRoot().getChildren().add(field);
        return field;
    }

    @Test
    public void passwordAndConfirmationMustMatch() throws Exception {
        FacesContext fc = new Web().post("/jsp/password.faces");
        HtmlInputSecret password = field(fc, "password", "s3cret");
        HtmlInputSecret confirm = field(fc, "confirm", "s3cret");
        PasswordValidator validator = new PasswordValidator(password, confirm, "jsf.Passwords", "mismatch");
        password.addValidator(validator);
        confirm.addValidator(validator);
        fc.getViewRoot().processValidators(fc);
        assertTrue(password.isValid() && confirm.isValid());
        // The validators accepted the value, so JSF converted the submitted string and stored it
        // as the local value.
        assertEquals("s3cret", confirm.getValue());
        assertEquals("", Web.messages(fc));

        fc = new Web().post("/jsp/password.faces");
        // Confirm is added before password this time, reversing the order in which JSF visits
        // them. The mismatch must still mark only the password field invalid and queue a single
        // message.
        confirm = field(fc, "confirm", "s3cret");
        password = field(fc, "password", "secret");
        validator = new PasswordValidator(password, confirm, "jsf.Passwords", "mismatch");
        password.addValidator(validator);
        confirm.addValidator(validator);
        fc.getViewRoot().processValidators(fc);
        assertTrue(confirm.isValid());
        assertFalse(password.isValid());
        assertEquals("The passwords differ.", Web.messages(fc));
    }

    @Test
    public void aValidatorWithoutItsTwoFieldsRefusesEveryValue() throws Exception {
        FacesContext fc = new Web().post("/jsp/password.faces");
        HtmlInputSecret password = field(fc, "password", "a");
        // A validator built without its two fields must fail its input.
        password.addValidator(new PasswordValidator());
        UIInput other = field(fc, "other", "a");
        // The same holds for a validator whose confirmation field posted nothing and that has no
        // message key.
        other.addValidator(new PasswordValidator(password, field(fc, "confirm", null), "jsf.Passwords", null));
        fc.getViewRoot().processValidators(fc);
        assertFalse(password.isValid());
        assertFalse(other.isValid());
    }
}
