<%-- Thank-you page that links the shopper on to the 121 URL; OPServlet forwards here when PGI_ForwardProjectID is set. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle, com.obralia.util.HTMLEncoder" %>
<% ResourceBundle bundle = (ResourceBundle) request.getAttribute("org.apache.taglibs.i18n.ResourceHelper.Bundle"); %>
<html>
<head><title><%= bundle.getString("FwdTitle") %></title></head>
<body>
<h1><%= bundle.getString("FwdTitle") %></h1>
<p><a href="<%= HTMLEncoder.encode((String) request.getAttribute("com.obralia.pgi.op.121URL")) %>"><%= bundle.getString("FwdLink") %></a>
</body>
</html>
