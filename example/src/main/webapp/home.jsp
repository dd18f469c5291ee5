<%@ page contentType="text/html; charset=UTF-8" import="com.crystaldecisions.sdk.framework.IEnterpriseSession, com.torvevia.webutil.ClientUtils,
    com.torvevia.webutil.Encoder, com.torvevia.webutil.clientaction.ActionHelper" %><%
    // Every link carries appKind (whose cookie holds the session) and service (the application service).
    String q = "appKind=" + Encoder.encodeURL(request.getParameter("appKind"))
            + "&service=" + Encoder.encodeURL(request.getParameter("service"));
    IEnterpriseSession es = ActionHelper.getEnterpriseSession(request);
    String token = es.getSerializedSession();
    String report = ClientUtils.queryInfoObject(ClientUtils.getInfoStore(es), 110, "SI_NAME").getTitle();
%><html><head><title>webutil example</title></head><body>
<h1>webutil example</h1>
<ul>
  <li><a href="controls.faces?<%= Encoder.encodeHTML(q) %>">The JSF controls</a></li>
  <li><a href="action.faces?<%= Encoder.encodeHTML(q) %>&amp;objIds=110&amp;actId=500&amp;ctx=standalone"
      onclick="window.open(this.href); return false;">Client action: rename "<%= Encoder.encodeHTML(report) %>"</a></li>
  <li><a href="userinfo.do?<%= Encoder.encodeHTML(q) %>">Struts (webutil): your locale and time zone</a></li>
  <li><a href="actions.do?<%= Encoder.encodeHTML(q + "&session=" + Encoder.encodeURL(token)) %>&amp;objId=110&amp;type=properties">Struts (actionservices): the actions for "<%= Encoder.encodeHTML(report) %>"</a></li>
</ul>
</body></html>
