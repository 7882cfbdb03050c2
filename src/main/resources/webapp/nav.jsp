<%@ page session="false" contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="app" tagdir="/WEB-INF/tags" %>
<% String app = request.getParameter("app"); %>
<html><body>
<app:navigationMenuBar applicationId="<%= app %>"/>
<app:customNavbar applicationId="<%= app %>"><p>Custom navbar</p></app:customNavbar>
</body></html>
