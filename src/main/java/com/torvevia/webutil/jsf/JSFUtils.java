package com.torvevia.webutil.jsf;

import com.torvevia.webutil.ClientUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.faces.application.Application;
import javax.faces.application.ViewHandler;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides JSF-specific utilities for:
 * <ol>
 * <li> Querying information about the client request
 * <li> Generating a response to the client
 * </ol>
 * Any JSF-specific functionality shared by multiple applications should be
 * implemented here to avoid duplication and ensure consistent behavior.
 */
public class JSFUtils {
  /**
   * Provides the applicable locale based on information in the request.
   */
  public static Locale getLocale() {
    // The cast only works under a servlet container; any other request type throws
    // ClassCastException here.
    return ClientUtils.getLocale((HttpServletRequest) FacesContext.getCurrentInstance()
        .getExternalContext().getRequest());
  }

  /**
   * Returns the {@link ResourceBundle} with the specified baseName for the
   * {@link Locale} in the request. This is equivalent to call
   * <code>ClientUtils.getBundle(baseName, getLocale()).</code>
   * 
   * @see #getLocale()
   */
  public static ResourceBundle getBundle(String baseName) {
    return ClientUtils.getBundle(baseName, getLocale());
  }

  /**
   * Returns a deobfuscated version of the named cookie from the request (see
   * {@link ClientUtils#encodeCookie(String)}), or null if the cookie has no value. This is
   * currently a 1-stop method and isn't efficient at all if called multiple times.
   */
  public static String getRequestCookie(String cookieName) {

    Map cookieMap = FacesContext.getCurrentInstance().getExternalContext()
        .getRequestCookieMap();
    // In a servlet environment the cookie map holds Cookie objects keyed by name, and an absent
    // name gives null.
    Cookie cookie = (Cookie) cookieMap.get(cookieName);
    // A missing cookie and a cookie without a value both give null, so decodeCookie only ever sees
    // a non-null value.
    if (cookie != null && cookie.getValue() != null) {
      return ClientUtils.decodeCookie(cookie.getValue());
    } else {
      return null;
    }
  }

  /**
   * Redirect the client to the given URL. This is functionally identical to
   * {@link ClientUtils#redirectToUrl(HttpServletResponse, String, int)}. You must
   * return immediately after calling this method from a JSF binding or an action method.
   */
  public static void redirectToUrl(FacesContext context, String url, int numParentFrame)
      throws IOException {
    HttpServletResponse response = (HttpServletResponse) context.getExternalContext()
        .getResponse();
    ClientUtils.redirectToUrl(response, url, numParentFrame);
    // Marks the response as done so JSF skips the remaining phases and does not render over the
    // redirect written above.
    context.responseComplete();
  }

  /**
   * Posts the data set to the given URL from within the specified parent frame.
   * Functionally identical to
   * {@link ClientUtils#postToUrl(HttpServletResponse,String,int,Map)}.
   */
  public static void postToUrl(FacesContext context, String url, int numParentFrame,
      Map parameterMap) throws IOException {
    HttpServletResponse response = (HttpServletResponse) context.getExternalContext()
        .getResponse();
    ClientUtils.postToUrl(response, url, numParentFrame, parameterMap);
    // Same as in redirectToUrl: the posted page is the whole response, so JSF must not render
    // after it.
    context.responseComplete();
  }

  /**
   * Resets the view root so that the next call to render uses a fresh view tree.
   */
  public static void resetViewRoot(boolean willRedirect) {
    FacesContext context = FacesContext.getCurrentInstance();
    Application application = context.getApplication();
    ViewHandler viewHandler = application.getViewHandler();
    // A new view for the same view id, with no component state carried over from the current tree.
    UIViewRoot viewRoot = viewHandler.createView(context, context.getViewRoot()
        .getViewId());
    context.setViewRoot(viewRoot);

    if (willRedirect) {
      // Force saving state only for redirects. Otherwise if you're inside the
      // JSF lifecycle it's not necessary and it prevents components from
      // successfully rebuilding themselves.
      application.getStateManager().saveSerializedView(context);
    } else {
      context.setViewRoot(viewRoot);
      // Jumps straight to render so the fresh tree is rendered in this request instead of going
      // through the later phases.
      context.renderResponse();
    }
  }
}
