<%@ tag import="net.galbenia.web.app.internal.CustomNavbarTag" %>
<%@ attribute name="applicationId" %>
<% new CustomNavbarTag(getJspContext()); %><jsp:doBody/>
