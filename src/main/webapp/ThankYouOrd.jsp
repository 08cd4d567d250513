<%-- Thank-you page after an order; OPServlet forwards here with the com.obralia.pgi.op.* request attributes. --%>
<% String strKind = "Ord"; %>
<%@ include file="/WEB-INF/ThankYou.jspf" %>
