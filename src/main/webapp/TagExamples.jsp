<%-- One example of each tag library. The page loads the country and currency tables into the beans that the tags look up. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.Properties, com.obralia.pgi.beans.CountryBean, com.obralia.pgi.beans.CurrencyBean" %>
<%@ taglib uri="http://www.obralia.com/tags/pgi" prefix="pgi" %>
<%@ taglib uri="http://www.obralia.com/tags/parameterset" prefix="ps" %>
<%@ taglib uri="http://www.obralia.com/tags/bargraph" prefix="bg" %>
<% Properties countries = new Properties();
   countries.load(application.getResourceAsStream("/WEB-INF/countries.properties"));
   pageContext.setAttribute("countries", new CountryBean(countries));
   Properties currencies = new Properties();
   currencies.load(application.getResourceAsStream("/WEB-INF/currencies.properties"));
   pageContext.setAttribute("currencies", new CurrencyBean(currencies)); %>
<html>
<head><title>Tag Examples</title></head>
<body>
<h2>Countries</h2>
<p>CA: <pgi:countryName bean="countries">CA</pgi:countryName> /
<pgi:countryA3 bean="countries" value="CA"/> / <pgi:countryNumber bean="countries" value="CA"/>
<p>CAN: <pgi:countryA2 bean="countries" code="A3" value="CAN"/>,
124: <pgi:countryName bean="countries" code="NUMBER" value="124"/>,
XX: <pgi:countryName bean="countries" value="XX" default="unknown"/>
<% if (request.getParameter("country") != null) { %>
<p>country=<%= com.obralia.util.HTMLEncoder.encode(request.getParameter("country")) %>: <pgi:countryName bean="countries" param="country" default="unknown"/>
<% } %>
<h2>Currencies</h2>
<p>CAD: <pgi:currencySymbol bean="currencies" value="CAD"/> /
<pgi:currencyName bean="currencies" value="CAD"/>
<p>C$: <pgi:currencyCode bean="currencies" value="C$"/> /
<pgi:currencyName bean="currencies" code="SYMBOL" value="C$"/>
<h2>Parameter Set</h2>
<ps:create id="query">userid=demo&project=Joe&project=ActiveBlogs</ps:create>
<ul>
<ps:iterate id="query" nameVar="paramName" valueVar="paramValue"><li><%= paramName %>: <%= paramValue %>
</ps:iterate></ul>
<p>project: <ps:iterateValues id="query" name="project" valueVar="project">[<%= project %>]</ps:iterateValues>
<p>userid: <ps:retrieve id="query" name="userid"/>, email: <ps:retrieve id="query" name="email" default="n/a"/>
<h2>Bar Graph</h2>
<table>
<bg:barGraph scale="AUTO">
<bg:addBar><bg:barLabel>Orders</bg:barLabel><bg:barValue>40</bg:barValue></bg:addBar>
<bg:addBar label="Inquiries" value="10"/>
</bg:barGraph>
</table>
</body>
</html>
