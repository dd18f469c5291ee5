/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

/** The rights of the logged-on user on one object. */
public interface ISecurityInfo {
    boolean checkRight(int rightId) throws SDKException;
}
