<%-- The card form of the card collection gateway; ControllerServlet forwards POST /none/collect here. --%>
<% String strTitle = "CollectTitle"; %>
<%@ include file="/WEB-INF/CollectTop.jspf" %>
<jsp:useBean id="cards" class="com.obralia.pgi.none.beans.CardListBean"/>
<jsp:setProperty name="cards" property="list" param="Merchant_CardsAccepted"/>
<jsp:useBean id="years" class="com.obralia.pgi.none.beans.NextTenYearsBean"/>
<jsp:useBean id="items" class="com.obralia.pgi.none.beans.ItemListBean"/>
<jsp:setProperty name="items" property="codes" param="Order_ItemCode"/>
<jsp:setProperty name="items" property="names" param="Order_ItemName"/>
<jsp:setProperty name="items" property="units" param="Order_ItemUnit"/>
<jsp:setProperty name="items" property="quantities" param="Order_ItemQuantity"/>
<jsp:setProperty name="items" property="prices" param="Order_ItemListPrice"/>
<%! /** The options with the one showing strValue selected in place of the empty first one. */
    static String select(String strOptions, String strValue)
    {
      int nAt = (strValue == null || strValue.length() == 0) ? -1 : strOptions.indexOf(">" + HTMLEncoder.encode(strValue) + "\n");
      if (nAt < 0)
        return strOptions;
      return strOptions.substring(0, nAt).replace("<OPTION SELECTED>", "<OPTION>") + " SELECTED" + strOptions.substring(nAt);
    }

    /** The posted value for an input's value attribute. */
    static String value(String strValue)
    {
      return (strValue == null) ? "" : HTMLEncoder.encode(strValue);
    } %>
<% Set<String> shownFields = new HashSet<String>(Arrays.asList("Ecom_Payment_Card_Type", "Ecom_Payment_Card_Name",
     "Ecom_Payment_Card_Number", "Ecom_Payment_Card_ExpDate_Month", "Ecom_Payment_Card_ExpDate_Year"));
   String strMonths = "<OPTION SELECTED>\n";
   for (int nMonth = 1; nMonth <= 12; nMonth++)
     strMonths += "<OPTION>" + nMonth + "\n"; %>
<table border=1>
<tr bgcolor="#<%= HTMLEncoder.encode(style.getColor2()) %>"><th><%= bundle.getString("Code") %></th><th><%= bundle.getString("Item") %></th>
<th><%= bundle.getString("Quantity") %></th><th><%= bundle.getString("Unit") %></th><th><%= bundle.getString("Price") %></th><th><%= bundle.getString("Amount") %></th></tr>
<% for (int nItem = 0; nItem < items.getItemCount(); nItem++) { items.setCurrentItem(nItem); %>
<tr><td><%= items.getCurrentCode() %></td><td><%= items.getCurrentName() %></td><td><%= items.getCurrentQuantity() %></td>
<td><%= items.getCurrentUnit() %></td><td align=right><%= items.getCurrentPrice() %></td><td align=right><%= items.getCurrentTotalPrice() %></td></tr>
<% } %>
<tr><th colspan=5 align=right><%= bundle.getString("Total") %></th><th align=right><%= items.getTotalAmount() %></th></tr>
</table>
<form method=POST action="<%= request.getContextPath() %>/none/check">
<table>
<tr><td><%= bundle.getString("CardType") %></td><td><select name="Ecom_Payment_Card_Type">
<%= select(cards.getListAsHTMLOptions(), request.getParameter("Ecom_Payment_Card_Type")) %></select></td></tr>
<tr><td><%= bundle.getString("CardName") %></td><td><input type=text name="Ecom_Payment_Card_Name" size=40
  value="<%= value(request.getParameter("Ecom_Payment_Card_Name")) %>"></td></tr>
<tr><td><%= bundle.getString("CardNumber") %></td><td><input type=text name="Ecom_Payment_Card_Number" size=25
  value="<%= value(request.getParameter("Ecom_Payment_Card_Number")) %>"></td></tr>
<tr><td><%= bundle.getString("ExpiryDate") %></td><td><select name="Ecom_Payment_Card_ExpDate_Month">
<%= select(strMonths, request.getParameter("Ecom_Payment_Card_ExpDate_Month")) %></select> / <select name="Ecom_Payment_Card_ExpDate_Year">
<%= select(years.getNextTenAsHTMLOptions(), request.getParameter("Ecom_Payment_Card_ExpDate_Year")) %></select></td></tr>
</table>
<%@ include file="/WEB-INF/HiddenFields.jspf" %>
<p><input type=submit value="<%= bundle.getString("Submit") %>">
</form>
</font>
</body>
</html>
