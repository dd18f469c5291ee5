/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.torvevia.sdk.plugin.desktop.clientaction.internal;

import com.torvevia.sdk.plugin.desktop.clientaction.IClientActionCore;

/** The common base of the client action and client action set objects. */
public abstract class AbstractClientActionCore implements IClientActionCore {
}
