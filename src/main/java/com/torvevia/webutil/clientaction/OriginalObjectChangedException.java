package com.torvevia.webutil.clientaction;

import java.util.Locale;

/**
 * The parameters added to the ClientActionService call don't correspond to what was originally queried. 
 */
public class OriginalObjectChangedException extends ClientActionException {

    private static final long serialVersionUID = 1L;

    public OriginalObjectChangedException() {
        super("");
    }

    public OriginalObjectChangedException(String msg) {
        super(msg);
    }

    public OriginalObjectChangedException(int objectId, Locale locale) {
        super(ClientActionException.formatMessage(locale, "error.clientaction.objectchanged", Integer.toString(objectId)));
    }

    public OriginalObjectChangedException(Throwable cause) {
        super(cause);
    }

}
