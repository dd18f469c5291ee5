/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.occa.pluginmgr;

import com.crystaldecisions.sdk.exception.SDKException;

/** The plug-ins (object kinds) of the platform. */
public interface IPluginMgr {
    IPluginInfo getPluginInfo(String progID) throws SDKException;
}
