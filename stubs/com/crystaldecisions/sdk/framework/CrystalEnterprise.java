/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.framework;

/** Entry point of the SDK. */
public class CrystalEnterprise {
    private static ISessionMgr sessionMgr;

    public static synchronized ISessionMgr getSessionMgr() {
        return sessionMgr;
    }
}
