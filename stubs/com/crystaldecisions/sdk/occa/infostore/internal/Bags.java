/* Stand-in for the platform's server (not the vendor's code): property values, their JSON form and deltas. */
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Property values: Integer, Long, Double, Boolean, String, Date or a nested SDKPropertyBag. In
 * JSON a whole number is an Integer (a Long past the int range), a number with a point or
 * exponent a Double, {"$date": millis} a Date, an object a bag and an array an array bag
 * (SI_TOTAL plus items "1".."n").
 */
public final class Bags {
    private Bags() {
    }

    static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return Boolean.valueOf(p.getAsBoolean());
            }
            if (p.isNumber()) {
                String s = p.getAsString();
                if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
                    return Double.valueOf(s);
                }
                long l = Long.parseLong(s);
                return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
            }
            return p.getAsString();
        }
        SDKPropertyBag bag = new SDKPropertyBag();
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            bag.add(PropertyIDs.SI_TOTAL, Integer.valueOf(a.size()), 0);
            for (int i = 0; i < a.size(); i++) {
                bag.add(String.valueOf(i + 1), fromJson(a.get(i)), 0);
            }
            return bag;
        }
        JsonObject o = e.getAsJsonObject();
        if (o.size() == 1 && o.has("$date")) {
            return new Date(o.get("$date").getAsLong());
        }
        for (Map.Entry<String, JsonElement> m : o.entrySet()) {
            bag.add(m.getKey(), fromJson(m.getValue()), 0);
        }
        return bag;
    }

    static JsonElement toJson(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        }
        if (v instanceof Date) {
            JsonObject o = new JsonObject();
            o.addProperty("$date", Long.valueOf(((Date) v).getTime()));
            return o;
        }
        if (v instanceof SDKPropertyBag) {
            JsonObject o = new JsonObject();
            for (IProperty p : ((SDKPropertyBag) v).all()) {
                o.add(keyName(p.getID()), toJson(p.getValue()));
            }
            return o;
        }
        return new JsonPrimitive(v.toString());
    }

    /** A key as text: the name of a property id, else the key itself. */
    static String keyName(Object key) {
        String name = PropertyIDs.name(key);
        return name != null ? name : String.valueOf(key);
    }

    /** A deep copy of a value; bags and dates are copied, other values are immutable. */
    static Object copy(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof SDKPropertyBag) {
            SDKPropertyBag c = new SDKPropertyBag();
            for (IProperty p : ((SDKPropertyBag) v).all()) {
                c.add(p.getID(), copy(p.getValue()), 0);
            }
            return c;
        }
        return v;
    }

    static SDKPropertyBag copyBag(SDKPropertyBag bag) {
        return (SDKPropertyBag) copy(bag);
    }

    static boolean same(Object a, Object b) {
        if (a instanceof SDKPropertyBag && b instanceof SDKPropertyBag) {
            SDKPropertyBag x = (SDKPropertyBag) a;
            SDKPropertyBag y = (SDKPropertyBag) b;
            if (x.size() != y.size()) {
                return false;
            }
            for (IProperty p : x.all()) {
                IProperty q = y.getProperty(p.getID());
                if (q == null || !same(p.getValue(), q.getValue())) {
                    return false;
                }
            }
            return true;
        }
        return a == null ? b == null : a.equals(b);
    }

    /** An array bag of the given values. */
    public static SDKPropertyBag array(Iterable<?> values) {
        SDKPropertyBag bag = new SDKPropertyBag();
        int n = 0;
        for (Object v : values) {
            bag.add(String.valueOf(++n), v, 0);
        }
        bag.add(PropertyIDs.SI_TOTAL, Integer.valueOf(n), 0);
        return bag;
    }

    /**
     * The changes from one state of an object's bag to another, as JSON text:
     * {"set": {name: value, ...}, "remove": [name, ...]} over the top-level properties.
     */
    static String delta(SDKPropertyBag from, SDKPropertyBag to) {
        JsonObject set = new JsonObject();
        JsonArray remove = new JsonArray();
        for (IProperty p : to.all()) {
            IProperty old = from.getProperty(p.getID());
            if (old == null || !same(old.getValue(), p.getValue())) {
                set.add(keyName(p.getID()), toJson(p.getValue()));
            }
        }
        for (IProperty p : from.all()) {
            if (to.getProperty(p.getID()) == null) {
                remove.add(keyName(p.getID()));
            }
        }
        JsonObject d = new JsonObject();
        d.add("set", set);
        d.add("remove", remove);
        return d.toString();
    }

    /** Applies a delta written by delta(); null or empty text changes nothing. */
    static void applyDelta(SDKPropertyBag bag, String text) throws SDKException {
        if (text == null || text.trim().length() == 0) {
            return;
        }
        JsonObject d;
        try {
            d = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new SDKException("Invalid delta", e);
        }
        if (d.has("set")) {
            for (Map.Entry<String, JsonElement> m : d.getAsJsonObject("set").entrySet()) {
                bag.add(m.getKey(), fromJson(m.getValue()), 0);
            }
        }
        if (d.has("remove")) {
            for (Iterator<JsonElement> it = d.getAsJsonArray("remove").iterator(); it.hasNext();) {
                bag.remove(it.next().getAsString());
            }
        }
    }
}
