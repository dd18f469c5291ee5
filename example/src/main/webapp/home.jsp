<%@ page contentType="text/html; charset=UTF-8" import="com.torvevia.webutil.Encoder, com.torvevia.webutil.clientaction.ActionHelper" %><%
    // Every link carries appKind (whose cookie holds the session) and service (the application service).
    String q = "appKind=" + Encoder.encodeURL(request.getParameter("appKind"))
            + "&service=" + Encoder.encodeURL(request.getParameter("service"));
    String session = ActionHelper.getEnterpriseSession(request).getSerializedSession();
%><html><head><title>webutil example</title></head><body>
<h1>webutil example</h1>
<ul>
  <li><a href="controls.faces?<%= Encoder.encodeHTML(q) %>">The JSF controls</a></li>
  <li><a href="action.faces?<%= Encoder.encodeHTML(q) %>&amp;objIds=110&amp;actId=500&amp;ctx=standalone">Client action: rename "Quarterly report"</a></li>
  <li><a href="userinfo.do?<%= Encoder.encodeHTML(q) %>">Struts (webutil): your locale and time zone</a></li>
  <li><a href="actions.do?<%= Encoder.encodeHTML(q + "&session=" + Encoder.encodeURL(session)) %>&amp;objId=110&amp;type=properties">Struts (actionservices): the actions for "Quarterly report"</a></li>
</ul>
</body></html>
