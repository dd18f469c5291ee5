<%@ page contentType="text/html; charset=UTF-8" import="com.crystaldecisions.sdk.exception.SDKException,
    com.crystaldecisions.sdk.framework.CrystalEnterprise, com.torvevia.webutil.ApplicationUtils, com.torvevia.webutil.Encoder" %><%
    // The host's part: log on to the platform and keep the session in the <appKind>ses cookie.
    String appKind = request.getParameter("appKind");
    if (appKind == null || appKind.length() == 0) {
        appKind = "Example";
    }
    String error = null;
    if ("POST".equals(request.getMethod())) {
        try {
            String token = CrystalEnterprise.getSessionMgr()
                    .logon(request.getParameter("user"), request.getParameter("password")).getSerializedSession();
            ApplicationUtils.setEnterpriseSessionToCookie(request, response, token);
            response.sendRedirect("home.jsp?appKind=" + Encoder.encodeURL(appKind) + "&service="
                    + Encoder.encodeURL(request.getContextPath() + "/appservice.jsp") + "&cafWebSesInit=true");
            return;
        } catch (SDKException e) {
            error = e.getMessage();
        }
    }
%><html><head><title>Log on</title></head><body>
<h1>Log on</h1>
<% if (error != null) { %><p id="error"><%= Encoder.encodeHTML(error) %></p><% } %>
<form method="post" action="logon.jsp">
  <input type="hidden" name="appKind" value="<%= Encoder.encodeHTML(appKind) %>">
  <p><label>User <input name="user"></label></p>
  <p><label>Password <input name="password" type="password"></label></p>
  <p><input type="submit" value="Log on"></p>
</form>
</body></html>
