/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.celib.properties;

import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;

/** A property of a bag: its value may be a nested bag. */
public class Property implements IProperty {
    private final Object id;
    private Object value;

    public Property(Object id, Object value) {
        this.id = id;
        this.value = value;
    }

    public Object getID() {
        return id;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isContainer() {
        return value instanceof IProperties;
    }

    /** The value as text. */
    public String toString() {
        return String.valueOf(value);
    }

    /** The nested bag, or null when the value is not one. */
    public IProperties getPropertyBag() {
        return isContainer() ? (IProperties) value : null;
    }
}
