/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.celib.properties;

import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;

import java.util.AbstractList;

/**
 * A list view of an array held in a bag: the count under the given id (SI_TOTAL) and the items
 * under "1".."n". Items are the values of those properties.
 */
public class PropertyArrayHelper extends AbstractList<Object> {
    private final IProperties bag;
    private final Object countId;

    public PropertyArrayHelper(IProperties bag, Object countId) {
        this.bag = bag;
        this.countId = countId;
    }

    public int size() {
        IProperty total = bag.getProperty(countId);
        return total == null ? 0 : ((Number) total.getValue()).intValue();
    }

    public Object get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("" + index);
        }
        IProperty p = bag.getProperty(String.valueOf(index + 1));
        return p == null ? null : p.getValue();
    }

    public boolean add(Object item) {
        int n = size() + 1;
        bag.add(String.valueOf(n), item, 0);
        bag.setProperty(countId, Integer.valueOf(n));
        return true;
    }
}
