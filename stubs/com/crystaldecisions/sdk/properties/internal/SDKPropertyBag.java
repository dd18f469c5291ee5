/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.sdk.properties.internal;

import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** A working property bag, in insertion order. */
public class SDKPropertyBag implements IProperties, java.io.Serializable {
    private final Map<Object, IProperty> props = new LinkedHashMap<Object, IProperty>();

    /** Property names become their ids; other keys stay as they are. */
    private static Object key(Object id) {
        if (id instanceof String) {
            String s = (String) id;
            if (s.length() > 3 && s.regionMatches(true, 0, "SI_", 0, 3)) {
                return PropertyIDs.id(s);
            }
        }
        return id;
    }

    public IProperty getProperty(Object id) {
        return props.get(key(id));
    }

    public IProperty setProperty(Object id, Object value) {
        IProperty p = getProperty(id);
        if (p == null) {
            return add(id, value, 0);
        }
        p.setValue(value);
        return p;
    }

    public IProperty add(Object id, Object value, int flags) {
        Property p = new Property(key(id), value);
        props.put(p.getID(), p);
        return p;
    }

    public IProperty remove(Object id) {
        return props.remove(key(id));
    }

    /** The properties, in the order they were added. */
    public Collection<IProperty> all() {
        return new ArrayList<IProperty>(props.values());
    }

    public String getString(Object id) {
        IProperty p = getProperty(id);
        return p == null || p.getValue() == null ? null : p.getValue().toString();
    }

    public int getInt(Object id) {
        IProperty p = getProperty(id);
        Object v = p == null ? null : p.getValue();
        return v instanceof Number ? ((Number) v).intValue() : v == null ? 0 : Integer.parseInt(v.toString().trim());
    }

    public boolean getBoolean(Object id) {
        IProperty p = getProperty(id);
        Object v = p == null ? null : p.getValue();
        return v instanceof Boolean ? ((Boolean) v).booleanValue() : v != null && Boolean.parseBoolean(v.toString());
    }

    public int size() {
        return props.size();
    }

    public void clear() {
        props.clear();
    }
}
