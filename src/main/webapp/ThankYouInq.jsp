<%-- Thank-you page after an inquiry; OPServlet forwards here with the com.obralia.pgi.op.* request attributes. --%>
<% String strKind = "Inq"; %>
<%@ include file="/WEB-INF/ThankYou.jspf" %>
