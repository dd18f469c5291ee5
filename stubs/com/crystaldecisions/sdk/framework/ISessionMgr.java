/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

/** Gives sessions back from their serialized tokens. */
public interface ISessionMgr {
    IEnterpriseSession getSession(String serializedSession) throws SDKException;

    ILanguageMgr getLanguageMgr() throws SDKException;
}
