/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.occamgr.internal;

/** Something that may have been disposed of, such as a logged-off session. */
public interface IDisposable {
    boolean isDisposed();
}
