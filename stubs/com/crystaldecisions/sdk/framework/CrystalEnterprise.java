/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.framework.internal.SessionMgr;

/** Entry point of the SDK: its session manager is the stand-in server's (framework.internal.SessionMgr). */
public class CrystalEnterprise {
    private static ISessionMgr sessionMgr = new SessionMgr();

    public static synchronized ISessionMgr getSessionMgr() {
        return sessionMgr;
    }
}
