/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.occa.pluginmgr;

/** One plug-in: an object kind that new objects can be made of. */
public interface IPluginInfo {
    String getProgID();

    String getKind();
}
