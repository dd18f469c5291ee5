/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.properties;

/** One property: an id and a value; a container holds a nested IProperties bag. */
public interface IProperty {
    Object getID();

    Object getValue();

    void setValue(Object value);

    boolean isContainer();
}
