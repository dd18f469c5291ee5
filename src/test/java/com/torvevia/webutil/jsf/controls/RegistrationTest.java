/*
 * Checks the library's two registration files against each other and against the compiled classes.
 * Each file is first validated against its JSF 1.2 or JSP 2.0 schema, which is found on the
 * classpath. faces-config.xml then yields a map from component type to component class and a set
 * of "family rendererType" pairs. Each TLD tag is checked against that map and set, and its
 * attribute names are compared with its tag class's public String setters. Last, the tag classes
 * named in the TLD are compared with the top-level classes found in the taglib package directory.
 */
package com.torvevia.webutil.jsf.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.faces.component.UIComponent;
import javax.faces.event.PhaseListener;
import javax.faces.render.Renderer;
import javax.faces.webapp.UIComponentTag;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

/**
 * The library's META-INF/faces-config.xml and META-INF/webutil.tld are valid to their schemas and
 * name classes of the right kinds, and each tag of the TLD is its tag class: its attributes are
 * exactly the String setters of the class, its component type is registered and its renderer
 * type is registered for the family of that component.
 */
public class RegistrationTest
{
    /**
     * Searched in this order for each schema file; the first directory holding a file of the
     * wanted name wins, both for the top schema and for every schema it includes.
     */
    private static final String[] SCHEMA_DIRS = {"com/sun/faces/", "javax/servlet/jsp/resources/", "javax/servlet/resources/"};

    /** Validates a resource against a schema of the JSF and JSP jars, which find their includes there. */
    private static void validate(String resource, String schema) throws Exception
    {
        final ClassLoader loader = RegistrationTest.class.getClassLoader();
        final DOMImplementationLS ls = (DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // Includes are resolved by the last path segment of their system id alone, so a stated
        // remote location is replaced by the copy inside a jar; returning null when no directory
        // holds the file leaves resolution to the factory's default.
        factory.setResourceResolver((type, namespace, publicId, systemId, baseURI) -> {
            String name = systemId.substring(systemId.lastIndexOf('/') + 1);
            for (String dir : SCHEMA_DIRS)
            {
                URL url = loader.getResource(dir + name);
                if (url == null) continue;
                LSInput input = ls.createLSInput();
                input.setSystemId(url.toString());
                return input;
            }
            return null;
        });
        URL schemaUrl = null;
        // The null check keeps the first hit, so a later directory holding a schema of the same
        // name is ignored.
        for (String dir : SCHEMA_DIRS)
        {
            if (schemaUrl == null) schemaUrl = loader.getResource(dir + schema);
        }
        // Passing the resource as a URL string gives the validator a system id; any schema
        // violation throws and fails the test.
        factory.newSchema(schemaUrl).newValidator().validate(new StreamSource(loader.getResource(resource).toString()));
    }

    /**
     * Class.forName throws when the class is absent, and the assertion fails when it exists but is
     * not a subtype of kind.
     */
    private static Class<?> load(String name, Class<?> kind) throws Exception
    {
        Class<?> type = Class.forName(name);
        assertTrue(name + " is no " + kind.getName(), kind.isAssignableFrom(type));
        return type;
    }

    @Test
    public void registrationsLoad() throws Exception
    {
        validate("META-INF/faces-config.xml", "web-facesconfig_1_2.xsd");
        validate("META-INF/webutil.tld", "web-jsptaglibrary_2_0.xsd");

        Document config = FacesHarness.parse("META-INF/faces-config.xml");
        // Keyed by component-type; a type declared twice keeps its last class.
        Map<String, Class<?>> components = new HashMap<String, Class<?>>();
        NodeList list = config.getElementsByTagNameNS("*", "component");
        for (int i = 0; i < list.getLength(); i++)
        {
            Element component = (Element) list.item(i);
            components.put(FacesHarness.text(component, "component-type"),
                           load(FacesHarness.text(component, "component-class"), UIComponent.class));
        }
        Set<String> renderers = new TreeSet<String>();
        // Pairs are "family rendererType" joined by a space. A tag may name the standard form
        // renderer, so its pair counts as registered beside the config's own renderers.
        renderers.add("javax.faces.Form javax.faces.Form");
        list = config.getElementsByTagNameNS("*", "renderer");
        for (int i = 0; i < list.getLength(); i++)
        {
            Element renderer = (Element) list.item(i);
            load(FacesHarness.text(renderer, "renderer-class"), Renderer.class);
            renderers.add(FacesHarness.text(renderer, "component-family") + " " + FacesHarness.text(renderer, "renderer-type"));
        }
        // text reads only the first phase-listener element of the whole document; if there is
        // none, item(0) is null and the test fails with a NullPointerException.
        load(FacesHarness.text(config.getDocumentElement(), "phase-listener"), PhaseListener.class);

        Set<String> tagClasses = new TreeSet<String>();
        list = FacesHarness.parse("META-INF/webutil.tld").getElementsByTagNameNS("*", "tag");
        for (int i = 0; i < list.getLength(); i++)
        {
            Element tag = (Element) list.item(i);
            // Simple names are collected here for the comparison with the package listing at the
            // end.
            Class<?> tagClass = load(FacesHarness.text(tag, "tag-class"), UIComponentTag.class);
            tagClasses.add(tagClass.getSimpleName());

            Set<String> attributes = new TreeSet<String>();
            NodeList names = tag.getElementsByTagNameNS("*", "attribute");
            for (int j = 0; j < names.getLength(); j++)
            {
                String name = FacesHarness.text((Element) names.item(j), "name");
                attributes.add(name);
                // getMethod throws NoSuchMethodException when an attribute has no public setter
                // taking a String; for example, attribute styleClass needs setStyleClass(String).
                tagClass.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), String.class);
            }
            Set<String> setters = new TreeSet<String>();
            // getDeclaredMethods sees only methods declared in the tag class itself, so the three
            // setters inherited from UIComponentTag are seeded by name, and the TLD must list
            // these three as well.
            setters.add("binding");
            setters.add("id");
            setters.add("rendered");
            for (Method method : tagClass.getDeclaredMethods())
            {
                String name = method.getName();
                if (name.startsWith("set") && Modifier.isPublic(method.getModifiers())
                    && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == String.class)
                {
                    // Turns the setter name back into its attribute name, e.g. setStyleClass
                    // becomes styleClass.
                    setters.add(Character.toLowerCase(name.charAt(3)) + name.substring(4));
                }
            }
            // Set equality fails both on a setter without an attribute and on an attribute without
            // a setter.
            assertEquals(tagClass.getName(), setters, attributes);

            // This needs a public no-argument constructor. The component type and renderer type
            // come from the tag object itself, not from the TLD.
            UIComponentTag tagObject = (UIComponentTag) tagClass.newInstance();
            Class<?> component = components.get(tagObject.getComponentType());
            assertTrue(tagObject.getComponentType(), component != null);
            // The family is read from a fresh instance of the class registered for the tag's
            // component type.
            String family = ((UIComponent) component.newInstance()).getFamily();
            assertTrue(family + " " + tagObject.getRendererType(), renderers.contains(family + " " + tagObject.getRendererType()));
        }

        // one tag per tag class
        Set<String> classes = new TreeSet<String>();
        // Converting the resource URL to a File needs a file: URL, so the listing works on a
        // classes directory, not on a jar.
        for (String file : new File(RegistrationTest.class.getClassLoader().getResource("com/torvevia/webutil/jsf/controls/taglib").toURI()).list())
        {
            // Names containing $ are nested or anonymous classes and are skipped; the last 6
            // characters are ".class".
            if (file.endsWith(".class") && !file.contains("$")) classes.add(file.substring(0, file.length() - 6));
        }
        assertEquals(classes, tagClasses);
        // The tag count is checked separately because two tags sharing one class collapse into one
        // entry of the set.
        assertEquals(list.getLength(), tagClasses.size());
    }
}
