package com.torvevia.webutil.jsf.controls;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.FactoryFinder;
import javax.faces.application.Application;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.component.html.HtmlForm;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.render.RenderKit;
import javax.faces.render.Renderer;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.faces.application.ApplicationFactoryImpl;
import com.sun.faces.application.ViewHandlerImpl;
import com.sun.faces.context.ExternalContextImpl;
import com.sun.faces.context.FacesContextImpl;
import com.sun.faces.lifecycle.LifecycleImpl;
import com.sun.faces.renderkit.RenderKitFactoryImpl;
import com.sun.faces.renderkit.html_basic.FormRenderer;
import com.sun.faces.renderkit.html_basic.MessagesRenderer;

/**
 * One request of the JSF 1.2 implementation (jsf-impl) without a container: its Application,
 * HTML render kit and ResponseWriter, with the components and renderers of the library's
 * META-INF/faces-config.xml registered as JSF registers them, and a form "f" in the view.
 */
class FacesHarness
{
    private static final Map<String, Object> APP_ATTRIBUTES = new HashMap<String, Object>();
    private static boolean registered;

    final Map<String, String[]> params = new HashMap<String, String[]>();
    final Map<String, Object> requestAttributes = new HashMap<String, Object>();
    Cookie[] cookies;
    final StringWriter out = new StringWriter();
    final StringWriter responseBody = new StringWriter();
    final FacesContext context;
    final Application application;
    final UIViewRoot root = new UIViewRoot();
    final HtmlForm form = new HtmlForm();

    /** Request parameters as name, value pairs. */
    FacesHarness(String... nameValues)
    {
        for (int i = 0; i < nameValues.length; i += 2)
        {
            params.put(nameValues[i], new String[] {nameValues[i + 1]});
        }
        ServletContext servletContext = (ServletContext) proxy(ServletContext.class, APP_ATTRIBUTES);
        HttpServletRequest request = (HttpServletRequest) proxy(HttpServletRequest.class, requestAttributes);
        HttpServletResponse response = (HttpServletResponse) proxy(HttpServletResponse.class, null);
        context = new FacesContextImpl(new ExternalContextImpl(servletContext, request, response), new LifecycleImpl());
        application = context.getApplication();
        root.setViewId("/page.jsp");
        root.setLocale(Locale.US);
        root.setRenderKitId("HTML_BASIC");
        context.setViewRoot(root);
        register();
        context.setResponseWriter(context.getRenderKit().createResponseWriter(out, "text/html", "UTF-8"));
        form.setId("f");
        root.getChildren().add(form);
    }

    static void start()
    {
        FactoryFinder.setFactory(FactoryFinder.APPLICATION_FACTORY, ApplicationFactoryImpl.class.getName());
        FactoryFinder.setFactory(FactoryFinder.RENDER_KIT_FACTORY, RenderKitFactoryImpl.class.getName());
    }

    static void stop()
    {
        FactoryFinder.releaseFactories();
        APP_ATTRIBUTES.clear();
        registered = false;
    }

    void release()
    {
        context.release();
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
            application.setViewHandler(new ViewHandlerImpl());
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

    private Object proxy(final Class<?> type, final Map<String, Object> attributes)
    {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            String name = method.getName();
            if (name.equals("getAttribute")) return attributes.get(args[0]);
            if (name.equals("setAttribute")) return attributes.put((String) args[0], args[1]);
            if (name.equals("removeAttribute")) return attributes.remove(args[0]);
            if (name.equals("getAttributeNames")) return Collections.enumeration(attributes.keySet());
            if (name.equals("getParameter")) return params.containsKey(args[0]) ? params.get(args[0])[0] : null;
            if (name.equals("getParameterValues")) return params.get(args[0]);
            if (name.equals("getParameterMap")) return params;
            if (name.equals("getParameterNames")) return Collections.enumeration(params.keySet());
            if (name.equals("getInitParameterNames") || name.equals("getHeaderNames")) return Collections.enumeration(Collections.emptySet());
            if (name.equals("getCookies")) return cookies;
            if (name.equals("getContextPath")) return "/app";
            if (name.equals("getServletPath")) return "/page.faces";
            if (name.equals("getLocale")) return Locale.US;
            if (name.equals("encodeURL")) return args[0];
            if (name.equals("getWriter")) return new PrintWriter(responseBody, true);
            if (name.equals("hashCode")) return System.identityHashCode(p);
            if (name.equals("equals")) return p == args[0];
            if (name.equals("toString")) return type.getSimpleName();
            return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
        });
    }
}
