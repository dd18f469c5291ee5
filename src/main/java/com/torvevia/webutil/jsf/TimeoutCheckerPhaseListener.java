package com.torvevia.webutil.jsf;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.webutil.clientaction.ActionHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.exception.SDKServerException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.io.IOException;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is a PhaseListener that will be automatically called by JSF at various phases
 * of the execution of the JSF lifecycle. See JSF spec for more details.
 * <P>
 * It is used to intercept timeout errors when ConfigurationManager beans try to load a
 * repositry object. It should be configured in faces-config.
 * 
 */
public class TimeoutCheckerPhaseListener implements PhaseListener {

  private static final long serialVersionUID = 0;

  /**
   * The log attached to the TimeoutCheckerPhaseListener
   */
  private static final ILogger LOG = LoggerManager
      .getLogger(TimeoutCheckerPhaseListener.class);

  /**
   * This method will be called once the phase is finished. This captures the case of the
   * RestoreViewPage phase that is done even if the client clicks on the back button.
   */
  public void afterPhase(PhaseEvent event) {
    FacesContext facesContext = event.getFacesContext();
    HttpServletRequest httpServletRequest = (HttpServletRequest) facesContext
        .getExternalContext().getRequest();

    // Bypass Universal Repository Explorer portlet and logon.faces page
    if (null != httpServletRequest.getPathInfo()
        && httpServletRequest.getPathInfo().startsWith("/ure/")) {
      return;
    }
    if (null != httpServletRequest.getRequestURI()
        && httpServletRequest.getRequestURI().endsWith("logon.faces")) {
      return;
    }

    // Try to get a valid InfoStore from the IEnterpriseSession, e.g. to avoid displaying
    // a
    // "LOADING" object page with controls in the timed out state.
    // If we do not have a IEnterpriseSession we will still
    // get an InvalidLogon Exception, but we catch it here.
    // We have to make sure though that it was not another InvalidObjectID Exception.
    // In order to do so we get a PAS exception using query("")
    boolean enterpriseSessionOK = false;
    try {
      IEnterpriseSession enterpriseSession = ActionHelper
          .getEnterpriseSession(httpServletRequest);
      IInfoStore service = (IInfoStore) enterpriseSession.getService("", "InfoStore");
      // The query itself is only a probe; its result is ignored and only the exception type
      // decides the outcome below.
      service.query("");
    }
    /**
     * We can get two exceptions here. Catching first the InvalidObjectID that we want to
     * ignore
     */
    catch (SDKServerException se) {
      // Only a server-side error proves the session reached the server, so only this case marks
      // the session as alive.
      enterpriseSessionOK = true;
    } catch (SDKException sde) {

    } catch (Exception e) {
      // Any other failure is logged and then handled like a lost session.
      LOG.warn("", e);
    }

    // The exception will be thrown if the IEnterpriseSession has lost
    // its logon info
    if (enterpriseSessionOK == false) {
      try {
        // Completed first so that JSF renders nothing further; the timeout response comes from
        // handleTimeout.
        facesContext.responseComplete();

        // The request parameter takes precedence over the init parameter, unless it has no "/".
        String appServiceUrl = httpServletRequest.getParameter("service");
        if (null == appServiceUrl || appServiceUrl.indexOf('/') == -1) {
          // try getting the default service url
          appServiceUrl = facesContext.getExternalContext().getInitParameter(
              "appservice.url.default");
        }

        // Because there was a timeout, we cannot get the proper context path of the
        // application. So we have to force it based on the appservice.url.default context
        // path (we assume that the appservice.url.default points to a valid Desktop
        // Intelligence install in the same context as the current application).
        // Eg: the appservice.url.default is "cmc/clientaction" and the context path of
        // the
        // application is "BOE115SP5"
        // we are building a url from the current url, but completely replacing the
        // context
        // "BOE115SP5".
        // Eg: for the url "http://webappserver/BOE115SP5/invalidLogon.jsp?service
        // =cmc/clientaction&act=0&obj=1234"
        // this gives
        // "http://webappserver/cmc/clientaction?service
        // =cmc/clientaction&act=0&obj=1234"
        // Note that both web applications have to be on the same server (even in the
        // local port) as if BOE115SP5 timed out the session is probably dead.
        // The cmc_path must match one of the register paths on the server (like cmc or
        // cmc/main4boe or clientaction)
        String appServiceContext = "/" + appServiceUrl.split("/", 3)[1];
        // The value needs at least one "/", or index 1 of the split does not exist. For
        // "/cmc/clientaction" the split gives "", "cmc" and "clientaction", so the context is
        // "/cmc".
        String desktopIntelligenceContextPath = ActionHelper.getContextPath(
            httpServletRequest, appServiceContext);

        // Keeps everything after the first occurrence of the context. For "/cmc/clientaction" with
        // context "/cmc" this is "/clientaction", placed after the resolved context path.
        appServiceUrl = desktopIntelligenceContextPath
            + appServiceUrl.substring(appServiceUrl.indexOf(appServiceContext)
                + appServiceContext.length());

        ActionHelper.handleTimeout(httpServletRequest,
            (HttpServletResponse) facesContext.getExternalContext().getResponse(),
            appServiceUrl);

      } catch (IOException ioe) {
        LOG.warn("", ioe);
      }
    }
  }

  /**
   * The check needs the restored view's context, so all work is done after the phase.
   */
  public void beforePhase(PhaseEvent event) {
  }

  public PhaseId getPhaseId() {
    // The listener runs only around RESTORE_VIEW, which happens on every request, including
    // back-button requests.
    return PhaseId.RESTORE_VIEW;
  }
}
