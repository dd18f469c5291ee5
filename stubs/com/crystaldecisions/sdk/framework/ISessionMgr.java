/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

/** Gives sessions back from their serialized tokens. */
public interface ISessionMgr {
    /** Logs a user on with user name and password (the host application's part). */
    IEnterpriseSession logon(String user, String password) throws SDKException;

    IEnterpriseSession getSession(String serializedSession) throws SDKException;

    ILanguageMgr getLanguageMgr() throws SDKException;
}
