/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.security.IUserInfo;

/** A logged-on session of the platform. */
public interface IEnterpriseSession {
    Object getService(String name) throws SDKException;

    Object getService(String server, String name) throws SDKException;

    IUserInfo getUserInfo() throws SDKException;

    String getSerializedSession() throws SDKException;

    /** Ends the session (the host's log-off); it is disposed afterwards. */
    void logoff();
}
