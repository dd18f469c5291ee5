package com.torvevia.webutil.jsf.controls;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.Application;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.component.html.HtmlForm;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.render.RenderKit;
import javax.faces.render.Renderer;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.faces.renderkit.html_basic.FormRenderer;
import com.sun.faces.renderkit.html_basic.MessagesRenderer;
import com.torvevia.webutil.jsf.Web;

/**
 * One request of the JSF 1.2 implementation (jsf-impl) through the test browser Web, with the
 * components and renderers of the library's META-INF/faces-config.xml registered as JSF registers
 * them, a ResponseWriter, and a form "f" in the view.
 */
class FacesHarness
{
    private static boolean registered;

    final Web web;
    final StringWriter out = new StringWriter();
    final FacesContext context;
    final Application application;
    final UIViewRoot root;
    final HtmlForm form = new HtmlForm();

    /** Request parameters as name, value pairs. */
    FacesHarness(String... nameValues)
    {
        this(new Web(), nameValues);
    }

    FacesHarness(Web web, String... nameValues)
    {
        this.web = web;
        context = web.get("/page.faces", nameValues);
        application = context.getApplication();
        root = context.getViewRoot();
        root.setLocale(Locale.US);
        register();
        context.setResponseWriter(context.getRenderKit().createResponseWriter(out, "text/html", "UTF-8"));
        form.setId("f");
        root.getChildren().add(form);
    }

    static void stop()
    {
        Web.stop();
        registered = false;
    }

    static Document parse(String resource) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(FacesHarness.class.getClassLoader().getResource(resource).toString());
    }

    static String text(Element parent, String name)
    {
        return parent.getElementsByTagNameNS("*", name).item(0).getTextContent().trim();
    }

    /** Registers what faces-config.xml names, and the two standard renderers the tests use. */
    private void register()
    {
        if (registered) return;
        try
        {
            Document config = parse("META-INF/faces-config.xml");
            NodeList components = config.getElementsByTagNameNS("*", "component");
            for (int i = 0; i < components.getLength(); i++)
            {
                Element component = (Element) components.item(i);
                application.addComponent(text(component, "component-type"), text(component, "component-class"));
            }
            RenderKit renderKit = context.getRenderKit();
            NodeList renderers = config.getElementsByTagNameNS("*", "renderer");
            for (int i = 0; i < renderers.getLength(); i++)
            {
                Element renderer = (Element) renderers.item(i);
                renderKit.addRenderer(text(renderer, "component-family"), text(renderer, "renderer-type"),
                        (Renderer) Class.forName(text(renderer, "renderer-class")).newInstance());
            }
            renderKit.addRenderer("javax.faces.Form", "javax.faces.Form", new FormRenderer());
            renderKit.addRenderer("javax.faces.Messages", "javax.faces.Messages", new MessagesRenderer());
            registered = true;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A component created by its registered type, with the renderer type its tag gives it. */
    UIComponent create(String type, String id, UIComponent parent)
    {
        UIComponent component = application.createComponent(type);
        component.setRendererType(type);
        component.setId(id);
        parent.getChildren().add(component);
        return component;
    }

    /** A value binding that holds its value. */
    static ValueBinding binding(final Object value)
    {
        return new ValueBinding()
        {
            Object held = value;

            public Object getValue(FacesContext context) { return held; }
            public void setValue(FacesContext context, Object v) { held = v; }
            public boolean isReadOnly(FacesContext context) { return false; }
            public Class getType(FacesContext context) { return Object.class; }
        };
    }

    /**
     * The page calls only script functions it defines, and indexes only script variables it
     * declares: each name of the given pattern used as name( has a "function name(", and each
     * used as name[ has a "var name".
     */
    static void assertScriptDefinesCalls(String html, String namePattern)
    {
        Set<String> missing = new HashSet<String>();
        Matcher m = Pattern.compile("(" + namePattern + ")\\s*([(\\[])").matcher(html);
        while (m.find())
        {
            String definition = m.group(2).equals("(") ? "function " + m.group(1) + "(" : "var " + m.group(1) + " ";
            if (!html.contains(definition)) missing.add(definition);
        }
        if (!missing.isEmpty()) throw new AssertionError("not defined: " + missing);
    }
}
