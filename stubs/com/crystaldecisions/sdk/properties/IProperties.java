/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.properties;

/**
 * A bag of properties, keyed by property id. A key may be given as an id (PropertyIDs) or as a
 * property name such as "SI_KIND"; other keys (such as "1") are kept as they are.
 */
public interface IProperties {
    /** A missing property gives null. */
    IProperty getProperty(Object id);

    IProperty setProperty(Object id, Object value);

    /** Adds (or replaces) a property; the flags (0x08000000 for a nested bag) are not kept. */
    IProperty add(Object id, Object value, int flags);

    /** The value as a String, or null when missing. */
    String getString(Object id);

    /** The value as an int, or 0 when missing. */
    int getInt(Object id);

    /** The value as a boolean, or false when missing. */
    boolean getBoolean(Object id);

    int size();

    void clear();
}
