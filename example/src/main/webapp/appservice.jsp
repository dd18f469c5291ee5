<%@ page contentType="text/html; charset=UTF-8" import="com.torvevia.webutil.Encoder, java.util.ResourceBundle" %><%
    // The application service: where the library sends a timed-out session (service=timeout) and an error (service=error).
    String service = request.getParameter("service");
    String message;
    if ("timeout".equals(service)) {
        message = request.getParameter("message") != null ? request.getParameter("message")
                : ResourceBundle.getBundle("com.torvevia.webutil.shared.WebUtilResources", request.getLocale()).getString("error.timeout");
    } else if ("error".equals(service)) {
        message = request.getParameter("errMsg");
    } else {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
    }
%><html><head><title><%= Encoder.encodeHTML(service) %></title></head><body>
<h1><%= "timeout".equals(service) ? "Session timed out" : "Error" %></h1>
<p id="message"><%= Encoder.encodeHTML(message) %></p>
<p><a href="logon.jsp?appKind=<%= Encoder.encodeURL(request.getParameter("appKind")) %>">Log on again</a></p>
</body></html>
