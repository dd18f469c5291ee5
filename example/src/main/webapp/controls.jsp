<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.torvevia.com/webutil/jsf/controls" prefix="w" %>
<f:view>
<html><head><title>Controls</title>
<style>.marked { background: #9cf; } .new { background: #cfc; } .unmarked { background: #fcc; }</style></head><body>
<h1>The library's JSF controls</h1>
<h:form id="controls">
  <w:extendingForm paramsToKeep="appKind,service"/>
  <w:errorMessage><h:messages id="messages" layout="table"/></w:errorMessage>
  <h2>Calendar</h2>
  <w:calendar id="calendar" model="#{controls.calendar}" markedDayClass="marked" newDayClass="new" unmarkedDayClass="unmarked"/>
  <h2>Principals</h2>
  <w:selectionList id="principals" logicModel="#{controls.principals}" showSearch="true" paging="true" availableTitle="Available" selectedTitle="Selected"/>
  <h:dataTable value="#{controls.principals.selectedObjects}" var="p"><h:column><h:outputText value="#{p.text}"/></h:column></h:dataTable>
  <h2>Server</h2>
  <w:selectServer id="server" serverGroupList="#{controls.serverGroups.serverGroups}" serverGroupChoice="#{controls.serverGroupChoice}"
      selectedServerGroup="#{controls.serverGroup}" radio1Text="Any server" radio2Text="Preferably a server of" radio3Text="Only a server of"/>
  <h2>Password</h2>
  <p><h:inputSecret id="password" validator="#{controls.checkPasswords}"/> <h:inputSecret id="confirm" validator="#{controls.checkPasswords}"/></p>
  <script type="text/javascript"><w:outputJS value="document.title = ''Controls (server choice {0})'';"><f:param value="#{controls.serverGroupChoice}"/></w:outputJS></script>
  <p><h:commandButton id="apply" value="Apply" action="#{controls.apply}"/></p>
</h:form>
<w:bypassForm id="bypass"><w:clientActionExtendingForm actionParamMap="#{param}" renderAsHiddenInputs="true"/></w:bypassForm>
<p><a href="#" onclick="document.getElementById('bypass').submit(); return false;">Reload without applying</a></p>
</body></html>
</f:view>
