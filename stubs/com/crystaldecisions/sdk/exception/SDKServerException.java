/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.exception;

/** An error reported by the server. */
public class SDKServerException extends SDKException {
    public SDKServerException(String message) {
        super(message);
    }
}
