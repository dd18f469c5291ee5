/* Stand-in for the platform's server (not the vendor's code): an object as a session sees it, the base of every kind. */
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.ISecurityInfo;
import com.crystaldecisions.sdk.plugin.desktop.calendar.internal.Calendar;
import com.crystaldecisions.sdk.plugin.desktop.servergroup.internal.ServerGroup;
import com.crystaldecisions.sdk.plugin.desktop.user.internal.User;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;
import com.torvevia.sdk.plugin.desktop.clientaction.internal.ClientAction;
import com.torvevia.sdk.plugin.desktop.clientaction.internal.ClientActionSet;
import com.torvevia.sdk.plugin.desktop.clientaction.internal.ClientActionUsage;
import com.torvevia.sdk.plugin.desktop.deltastore.internal.DeltaStore;

import java.util.Date;

/**
 * A session's copy of an object: its properties (all stored ones, plus what the query computed).
 * Changes stay in the copy until it is committed. Objects are equal when their ids are.
 */
public class InfoObject implements IInfoObject {
    protected InfoStore store;
    protected SDKPropertyBag props;
    /** The properties as loaded or last committed, for getDelta. */
    private SDKPropertyBag loaded;
    private boolean isNew;

    /** A copy of the given properties as an object of the class its kind decides. */
    static InfoObject of(String kind, SDKPropertyBag props, InfoStore store, boolean isNew) {
        InfoObject o = "ClientAction".equals(kind) ? new ClientAction()
                : "ClientActionSet".equals(kind) ? new ClientActionSet()
                : "ClientActionUsage".equals(kind) ? new ClientActionUsage()
                : "DeltaStore".equals(kind) ? new DeltaStore()
                : "Calendar".equals(kind) ? new Calendar()
                : "User".equals(kind) ? new User()
                : "ServerGroup".equals(kind) ? new ServerGroup()
                : new InfoObject();
        o.store = store;
        o.props = props;
        o.isNew = isNew;
        o.loaded = Bags.copyBag(props);
        return o;
    }

    boolean isNew() {
        return isNew;
    }

    void saved() {
        isNew = false;
        loaded = Bags.copyBag(props);
    }

    public int getID() {
        return props.getInt(PropertyIDs.SI_ID);
    }

    public String getCUID() {
        return props.getString("SI_CUID");
    }

    public String getTitle() {
        return props.getString(PropertyIDs.SI_NAME);
    }

    public void setTitle(String title) {
        props.setProperty(PropertyIDs.SI_NAME, title);
    }

    public String getDescription() throws SDKException {
        return props.getString("SI_DESCRIPTION");
    }

    public void setDescription(String description) {
        props.setProperty("SI_DESCRIPTION", description);
    }

    public String getKind() {
        return props.getString(PropertyIDs.SI_KIND);
    }

    public String getProgID() {
        return props.getString("SI_PROGID");
    }

    public int getParentID() throws SDKException {
        return props.getInt("SI_PARENTID");
    }

    public void setParentID(int parentID) {
        props.setProperty("SI_PARENTID", Integer.valueOf(parentID));
    }

    public Date getUpdateTimeStamp() throws SDKException {
        IProperty p = props.getProperty("SI_UPDATE_TS");
        return p == null ? null : (Date) p.getValue();
    }

    public IProperties properties() {
        return props;
    }

    public ISecurityInfo getSecurityInfo() {
        return new ISecurityInfo() {
            public boolean checkRight(int rightId) throws SDKException {
                return store.checkRight(InfoObject.this, rightId);
            }
        };
    }

    /** The changes since the object was loaded (or last committed), as JSON text. */
    public String getDelta() throws SDKException {
        return Bags.delta(loaded, props);
    }

    public void applyDelta(String delta) throws SDKException {
        Bags.applyDelta(props, delta);
    }

    /** Commits this object alone. */
    public void save() throws SDKException {
        store.commit(this, true);
    }

    /** The nested bag of a property, or an empty one when missing. */
    protected SDKPropertyBag bag(String name) {
        IProperty p = props.getProperty(name);
        return p != null && p.getValue() instanceof SDKPropertyBag ? (SDKPropertyBag) p.getValue() : new SDKPropertyBag();
    }

    public boolean equals(Object o) {
        return o instanceof InfoObject && ((InfoObject) o).getID() == getID();
    }

    public int hashCode() {
        return getID();
    }
}
