<%@ tag import="net.galbenia.ajax.model.AjaxApplicationPage, net.galbenia.web.app.internal.NavigationMenuBarTag" %>
<%@ attribute name="applicationId" %>
<ul class="navbar">
<% for (AjaxApplicationPage page : new NavigationMenuBarTag(getJspContext()).pages) { %>	<li id="<%= page.id %>"><%= page.title %></li>
<% } %></ul>
