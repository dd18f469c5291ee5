/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.framework.internal;

import com.crystaldecisions.sdk.exception.SDKException;

/** Security services of a session. */
public interface IEnterpriseSessionSecurity {
    ISecuritySession getSecuritySession() throws SDKException;

    /** Trusted tokens of a session. */
    interface ISecuritySession {
        /** The same session, inputs and time stamp give the same token. */
        String getTrustedToken(String[] inputs, String timeStamp) throws SDKException;
    }
}
