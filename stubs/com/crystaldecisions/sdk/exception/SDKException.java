/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.exception;

import java.util.Locale;

/** Checked exception of the SDK, with the nested kinds the project throws and catches. */
public class SDKException extends Exception {
    private final String detail;

    public SDKException(String message) {
        this(message, null);
    }

    public SDKException(String message, Throwable cause) {
        super(message, cause);
        this.detail = cause == null ? message : message + ": " + cause;
    }

    /**
     * The locale is ignored in this stub, which gives the same message for every locale, unlike
     * the SDK, which returns the message in the given locale.
     */
    public String getMessage(Locale locale) {
        return getMessage();
    }

    public String getDetailMessage() {
        return detail;
    }

    public static class InvalidArg extends SDKException {
        public InvalidArg() { super("Invalid argument"); }
        public InvalidArg(Object arg) { super("Invalid argument: " + arg); }
    }

    public static class InvalidObjectID extends SDKException {
        public InvalidObjectID(Object id) { super("Invalid object id: " + id); }
    }

    public static class Unexpected extends SDKException {
        public Unexpected(Throwable cause) { super("Unexpected error", cause); }
    }

    public static class EncryptionError extends SDKException {
        public EncryptionError(Throwable cause) { super("Encryption error", cause); }
    }

    public static class ObjectNotFound extends SDKException {
        public ObjectNotFound(Object id) { super("Object not found: " + id); }
    }

    public static class OriginalObjectHasChanged extends SDKException {
        public OriginalObjectHasChanged(Integer id, String title, String kind) {
            super("The object " + title + " (" + kind + ", id " + id + ") was changed by another user");
        }
    }

    public static class PropertyNotFound extends SDKException {
        public PropertyNotFound(Object id) { super("Property not found: " + id); }
    }
}
