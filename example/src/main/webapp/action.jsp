<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.torvevia.com/webutil/jsf/controls" prefix="w" %>
<f:view>
<html><head><title>Client action</title></head><body>
<h1><h:outputText value="#{caPage.displayName}"/></h1>
<h:form id="action">
  <w:clientActionExtendingForm actionParamMap="#{param}" renderAsHiddenInputs="true"/>
  <w:errorMessage><h:messages id="messages" layout="table"/></w:errorMessage>
  <p>Title: <h:inputText id="title" value="#{caPage.infoObject.title}" disabled="#{!caPage.canEdit}" required="true" label="Title"/></p>
  <input type="hidden" name="ts" value="${caPage.lastUpdateTS}">
  <h:commandButton id="update" value="Update" action="#{caPage.update}"/>
  <h:commandButton id="cancel" value="Cancel" action="#{caPage.cancel}" immediate="true"/>
</h:form>
</body></html>
</f:view>
