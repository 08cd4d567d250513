/*
 * Drives the API pages over HTTP: the webapp's ShowPGIAPI, TestPGI and VerifyPGIAPI at /pgi, plus
 * Show and Verify servlets mounted at /own over small XML files this test writes. All tests share
 * one server and inspect the returned HTML by substring. The own file holds deliberate defects (a
 * repeated name, a name equal to another variable's code and an unclosed pattern), so the
 * duplicate and bad-pattern reports can be reached without touching the real pgiapi.xml.
 */
package com.obralia.pgi;

import static org.junit.jupiter.api.Assertions.*;

import com.obralia.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PGIAPIPagesTest
{
	static TestServer server;
	static Path dir;

	/** The webapp at /pgi, and the Show and Verify servlets over API files of this test at /own. */
	@BeforeAll
	static void start(@TempDir Path tempDir) throws Exception
	{
		dir = tempDir;
		// The variables, in order, are A with code B and the pattern ([0-9, which does not
		// compile; then B with no code; then a second A with code A.
		Files.writeString(dir.resolve("api.xml"), "<PGIAPI><Version>1</Version><Description>Own</Description>"
			+ "<VariableGroup><Name>G</Name>"
			+ "<Variable><Name>A</Name><Code>B</Code><PerlRegExp>([0-9</PerlRegExp></Variable>"
			+ "<Variable><Name>B</Name></Variable>"
			+ "<Variable><Name>A</Name><Code>A</Code></Variable>"
			+ "</VariableGroup></PGIAPI>");
		ServletContextHandler own = new ServletContextHandler();
		own.setContextPath("/own");
		own.setResourceBase(dir.toString());
		own.addServlet(ShowPGIAPIServlet.class, "/show").setInitParameter("XMLFileName", "/api.xml");
		// changing.xml does not exist yet; aFileMendedAfterAFailedLoadIsShown writes it between
		// requests.
		own.addServlet(ShowPGIAPIServlet.class, "/reload").setInitParameter("XMLFileName", "/changing.xml");
		ServletHolder verify = own.addServlet(VerifyPGIAPIServlet.class, "/verify");
		verify.setInitParameter("XMLFileName", "/api.xml");
		server = new TestServer(TestServer.webApp(), own);
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	/** The part of the Verify table from the named variable's row to the next row. */
	static String row(String strPage, String strName)
	{
		// The header cell is matched character for character as the page writes it, and the row
		// ends at the next </tr>.
		int nStart = strPage.indexOf("<th><code>" + strName + "<code></th>");
		assertTrue(nStart >= 0, strName);
		return strPage.substring(nStart, strPage.indexOf("</tr>", nStart));
	}

	@Test
	void showListsEveryGroup() throws Exception
	{
		String strPage = server.get("/pgi/ShowPGIAPI").body();

		assertTrue(strPage.contains("<p>Version: 1.0"));
		for (String strGroup : new String[] { "Payment Card", "Merchant", "Bill To", "Ship To", "Order", "Tax Calculation", "PGI Settings" })
			assertTrue(strPage.contains("<h2>" + strGroup + "</h2>"), strGroup);
		assertFalse(strPage.contains("Duplicate"));
	}

	@Test
	void testPageHasAFieldForEveryVariableAndLoadsItsScript() throws Exception
	{
		String strPage = server.get("/pgi/TestPGI").body();

		assertTrue(strPage.contains("<h1>Obralia Server PGI Test Page</h1>"));
		assertTrue(strPage.contains("<script language=\"JavaScript1.2\" src=\"TestPGIScripts.js\">"));
		assertTrue(strPage.contains("<form method=POST action=\"VerifyPGIAPI\""));
		// split returns one piece more than there are separators, so subtracting one counts the
		// text inputs and selects, which must match the PostPGIAPI fields one for one.
		assertEquals(PostPGIAPI.class.getFields().length,
			strPage.split("<input type=text name=|<select name=").length - 1);
		assertTrue(strPage.contains("<select name=\"Shopper_PaymentChoice\">\n\t<option>\n\t<option>online"));
		assertTrue(strPage.contains("onChange=\"checkRegExp('^[0-9 ]+$', Ecom_Payment_Card_Number.value"));
		assertTrue(strPage.contains("if (!checkAndConfirmRegExp(\"^[0-9 ]+$\", document.api.Ecom_Payment_Card_Number.value"));

		String strScript = server.get("/pgi/TestPGIScripts.js").body();
		for (String strFunction : new String[] { "checkRegExp", "checkAndConfirmRegExp", "saveValuesToCookie", "loadValuesFromCookie" })
			assertTrue(strScript.contains("function " + strFunction + "("), strFunction);
	}

	@Test
	void verifyMarksEachPostedValue() throws Exception
	{
		String strPage = server.post("/pgi/VerifyPGIAPI",
			"Ecom_Payment_Card_Type", "Visa",
			"Ecom_Payment_Card_Number", "4111 1111 1111 1111",
			"Shopper_PaymentChoice", "cash",
			"Order_ItemName", "Book", "Order_ItemName", "Pen",
			"Foo", "bar").body();

		// Card type and number pass their checks, cash fails its check, and the email field, never
		// posted, is reported missing.
		assertTrue(row(strPage, "Ecom_Payment_Card_Type").contains("<td>Yes</td>"));
		assertTrue(row(strPage, "Ecom_Payment_Card_Number").contains("<td>Yes</td>"));
		assertTrue(row(strPage, "Shopper_PaymentChoice").contains("<td><font color=red>No</font></td>"));
		assertTrue(row(strPage, "Merchant_Online_Email").contains("<em>Missing</em>"));
		assertTrue(row(strPage, "Order_ItemName").contains("<code>Book<code>"));
		// The second value of a repeated name gets its own row with an empty header cell.
		assertTrue(strPage.contains("<td></td>\n<td><code>Pen<code></td>"));
		String strExtra = strPage.substring(strPage.indexOf("Extra Variables"));
		// Foo is not an API variable, so it lands in the Extra Variables table with its value.
		assertTrue(strExtra.contains("<td><code>Foo</code></td>\n<td><code>bar<code></td>"));

		// With no unknown names the Extra Variables section is left out, and the hyphen makes the
		// card number fail the ^[0-9 ]+$ pattern.
		assertFalse(server.post("/pgi/VerifyPGIAPI", "Ecom_Payment_Card_Number", "4111-1111").body()
			.contains("Extra Variables"));
		assertTrue(row(server.post("/pgi/VerifyPGIAPI", "Ecom_Payment_Card_Number", "4111-1111").body(),
			"Ecom_Payment_Card_Number").contains("<font color=red>No</font>"));
	}

	@Test
	void verifyTotalsTheLengthsOfNamesAndValues() throws Exception
	{
		String strPage = server.post("/own/verify", "B", "xy", "B", "z", "C", "1234").body();

		// names: A (missing) 1, B twice 2, A again 1, C 1; values: xy, z, 1234
		assertTrue(strPage.endsWith("Total String Lengths</td></tr>\n<tr>\n<td align=right><code>5<code></td>\n"
			+ "<td></td>\n<td align=right><code>7</code></td>\n<td></td>\n<td></td>\n</tr>\n</table>\n<body>\n</body></html>\n"), strPage);
	}

	@Test
	void verifyReportsAMalformedPattern() throws Exception
	{
		// Posting A makes Verify apply the pattern that does not compile, which is reported in A's
		// row instead of failing the request.
		assertTrue(row(server.post("/own/verify", "A", "1").body(), "A").contains("Bad RegExp: <code>"));
	}

	@Test
	void showFlagsDuplicateNamesAndCodes() throws Exception
	{
		String strPage = server.get("/own/show").body();

		// B is flagged because it is also the code of the first A; the second A is flagged both as
		// a repeated name and because its code equals a name.
		assertTrue(strPage.contains("<strong>B</strong></code> <font color=red>Duplicate with code.</font>"));
		assertTrue(strPage.contains("<strong>A</strong></code> <font color=red>Duplicate!</font><br><small>Code Name: <code>A</code></small>"
			+ " <font color=red>Duplicate with name.</font>"));
	}

	@Test
	void aFileMendedAfterAFailedLoadIsShown() throws Exception
	{
		Files.writeString(dir.resolve("changing.xml"), "<PGIAPI>");
		// A lone <PGIAPI> is not well-formed, so the first load fails and the page says so.
		assertTrue(server.get("/own/reload").body().contains("<p>An exception occured during parsing of the XML file."));

		Files.writeString(dir.resolve("changing.xml"), "<PGIAPI><Version>2</Version></PGIAPI>");
		// The same servlet must read the file again on this request instead of keeping the earlier
		// failure.
		String strPage = server.get("/own/reload").body();
		assertTrue(strPage.contains("<p>Version: 2"), strPage);
		assertFalse(strPage.contains("An exception occured"));
	}

	@Test
	void requestsAtTheSameTimeEachGetTheWholePage() throws Exception
	{
		// A page fetched alone is the reference; 40 identical posts on 8 threads must each return
		// exactly that page, so the output of concurrent requests never mixes.
		String strPage = server.post("/pgi/VerifyPGIAPI", "Ecom_Payment_Card_Number", "4111 1111").body();
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<String>> pages = new ArrayList<>();
		for (int i = 0; i < 40; i++)
			pages.add(pool.submit(() -> server.post("/pgi/VerifyPGIAPI", "Ecom_Payment_Card_Number", "4111 1111").body()));
		for (Future<String> page : pages)
			assertEquals(strPage, page.get());
		pool.shutdown();
	}
}
