/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.properties.IProperties;

import java.util.Date;

/** An object of the repository. */
public interface IInfoObject {
    int getID();

    String getCUID();

    String getTitle();

    void setTitle(String title);

    String getDescription() throws SDKException;

    void setDescription(String description);

    String getKind();

    String getProgID();

    int getParentID() throws SDKException;

    void setParentID(int parentID);

    Date getUpdateTimeStamp() throws SDKException;

    IProperties properties();

    ISecurityInfo getSecurityInfo();

    /** The changes since the object was loaded, in text form. */
    String getDelta() throws SDKException;

    void applyDelta(String delta) throws SDKException;

    void save() throws SDKException;
}
