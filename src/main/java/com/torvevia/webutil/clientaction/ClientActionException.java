package com.torvevia.webutil.clientaction;

import com.torvevia.webutil.ClientUtils;

import java.util.Locale;
import java.util.ResourceBundle;

public class ClientActionException extends Exception {

    private static final long serialVersionUID = 1L;

	private static final String BUNDLE_NAME =
        "com.torvevia.webutil.jsf.Strings"; 

    /**
     * Format the entry for any CA Exception type that uses an argument
     */
    static String formatMessage(Locale loc, String exceptionKeyLabel, Object argVal) {
        // If the bundle or key lookup fails, this returns "bundle:key" or "bundle:key:arg" instead
        // of throwing. For example, key "err" with arg 5 gives
        // "com.torvevia.webutil.jsf.Strings:err:5".
        String resultString;
        try 
        {
            Object argText[] = new Object[1];
            argText[0] = argVal;
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, loc);
            // A null argument passes null rather than a one-element array that holds null.
            resultString = (argVal != null)? ClientUtils.formatResourceString(bundle, exceptionKeyLabel, argText): ClientUtils.formatResourceString(bundle, exceptionKeyLabel, null);
        } 
        catch (Exception resourceExcep) 
        {
            //can only do so much...
            resultString = BUNDLE_NAME+ ":" + exceptionKeyLabel + ((argVal != null)? ":" + argVal.toString(): "") ;            
        }
        return resultString;
    }

    public ClientActionException(String messageKey) 
    {
        // The key becomes the message as given, without formatting.
        super(messageKey);

    }
	
	public ClientActionException(Throwable cause) 
	{
        super(cause);
    }

}
