/*
 * Exception for a required parameter that is absent, carrying the parameter's name.
 */
package com.torvevia.webutil.clientaction;

import java.util.Locale;

public class MissingParameterException extends ClientActionException {

    private static final long serialVersionUID = 1L;

    private String paramName = null;

    /**
     * Builds a localized message from a resource key with the name as its argument.
     */
    public MissingParameterException(String paramName, Locale locale) {
        super(ClientActionException.formatMessage(locale, "error.clientaction.missingparameter", paramName));
        this.paramName = paramName;
    }

    /**
     * This and the message-only constructor leave paramName null until setParameterName is called.
     */
    public MissingParameterException() {
        super("");
    }

    public MissingParameterException(String msg) {
        super(msg);
    }

    public void setParameterName(String paramName) {
        this.paramName = paramName;
    }
    
    public String getParameterName() {
        return paramName;
    }

}
