/*
 * Checks the wrappers' two ways to hold beans, and that both survive Java serialization.
 * Conditional calls create a bean from a class only when none is held yet (for MultiBeanWrapper,
 * none under that name), while plain set and add calls replace what is held.
 */
package com.torvevia.webutil.wrapper;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

public class BeanWrapperTest {

    /** Beans are created once ("conditionally"), set beans replace them, and the wrappers keep them when serialized. */
    @Test
    public void wrappersCreateOnceAndKeepTheirBeans() throws Exception {
        SingleBeanWrapper single = new SingleBeanWrapper();
        single.setBeanValueConditionally(ArrayList.class);
        Object first = single.getBean();
        assertTrue(first instanceof ArrayList);
        // A bean is already held, so the StringBuffer class is ignored and the same ArrayList
        // stays.
        single.setBeanValueConditionally(StringBuffer.class);
        assertSame(first, single.getBean());
        single.setBeanValue("set");
        assertEquals("set", single.getBean());

        MultiBeanWrapper multi = new MultiBeanWrapper();
        multi.addBeanConditionally("list", ArrayList.class);
        Object list = multi.getBeans().get("list");
        multi.addBeanConditionally("list", StringBuffer.class);
        assertSame(list, multi.getBeans().get("list"));
        multi.addBean("name", "x");
        multi.addBeanConditionally("name", ArrayList.class);
        assertEquals("x", multi.getBeans().get("name"));
        // Replaces x, so y is the value written out below.
        multi.addBean("name", "y");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(single);
        out.writeObject(multi);
        out.close();
        // Objects are read back in the order they were written: single first, then multi.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("set", ((SingleBeanWrapper) in.readObject()).getBean());
        Map beans = ((MultiBeanWrapper) in.readObject()).getBeans();
        assertEquals(2, beans.size());
        assertEquals("y", beans.get("name"));
        // Equality rather than identity, since reading back builds a new list.
        assertEquals(new ArrayList(), beans.get("list"));
    }
}
