<%-- The errors of the card form; ControllerServlet forwards POST /none/check here with the "validate" bean. --%>
<% String strTitle = "ErrorsTitle"; %>
<%@ include file="/WEB-INF/CollectTop.jspf" %>
<jsp:useBean id="validate" class="com.obralia.pgi.none.beans.ValidateFormBean" scope="request"/>
<% Set<String> shownFields = new HashSet<String>(); %>
<p><%= bundle.getString("ErrorsIntro") %>
<ul>
<%= validate.getErrorList() %>
</ul>
<form method=POST action="<%= request.getContextPath() %>/none/collect">
<%@ include file="/WEB-INF/HiddenFields.jspf" %>
<p><input type=submit value="<%= bundle.getString("Back") %>">
</form>
</font>
</body>
</html>
