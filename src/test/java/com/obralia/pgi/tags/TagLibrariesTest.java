/*
 * Runs the webapp in an embedded TestServer together with small JSP pages that start writes to a
 * temporary directory, then checks over HTTP what the pgi and bg tags print and how they fail; one
 * test also calls the tags' TagExtraInfo validators directly. The server is built once in start,
 * shared by every test through the static field and stopped in stop, so every page must be written
 * before the server is created. A failing page is expected to answer with status 500 and the tag's
 * message somewhere in the body.
 */
package com.obralia.pgi.tags;

import static org.junit.jupiter.api.Assertions.*;

import com.obralia.TestServer;
import com.obralia.util.http.tags.ParameterSetIterateTEI;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TagLibrariesTest
{
	static TestServer server;

	/**
	 * Prefixed to every written page: it declares both tag libraries and puts a CountryBean built
	 * from empty Properties under "countries" and a plain String under "notABean" in page scope,
	 * so a tag can be pointed at a real bean, a wrong type or no attribute at all. It holds no
	 * line breaks, so no text of its own reaches a page body.
	 */
	static final String TAGLIBS = "<%@ taglib uri=\"http://www.obralia.com/tags/pgi\" prefix=\"pgi\" %>"
		+ "<%@ taglib uri=\"http://www.obralia.com/tags/bargraph\" prefix=\"bg\" %>"
		+ "<% pageContext.setAttribute(\"countries\", new com.obralia.pgi.beans.CountryBean(new java.util.Properties()));"
		+ " pageContext.setAttribute(\"notABean\", \"text\"); %>";

	/** The webapp, and pages of this test beside its own. */
	@BeforeAll
	static void start(@TempDir Path dir) throws Exception
	{
		// Each entry is a file name without ".jsp" and the markup placed after TAGLIBS; the tests
		// request it as "/pgi/" + name + ".jsp".
		String[][] pages = {
			{ "missingBean", "<pgi:countryName bean=\"nobody\" value=\"CA\"/>" },
			{ "notABean", "<pgi:currencyName bean=\"notABean\" value=\"CAD\"/>" },
			{ "missingParam", "<pgi:countryName bean=\"countries\" param=\"country\"/>" },
			{ "valueAndBody", "<pgi:countryName bean=\"countries\" value=\"CA\">DE</pgi:countryName>" },
			{ "unknownCode", "[<pgi:countryName bean=\"countries\" value=\"ZZ\"/>]"
				+ "[<pgi:countryA3 bean=\"countries\" value=\"ZZ\" default=\"none\"/>]" },
			{ "countryA2WithoutCode", "<pgi:countryA2 bean=\"countries\" value=\"CAN\"/>" },
			{ "addBarOutside", "<bg:addBar label=\"A\" value=\"1\"/>" },
			{ "barLabelOutside", "<bg:barGraph scale=\"AUTO\"><bg:barLabel>A</bg:barLabel></bg:barGraph>" },
			{ "addBarWithoutValue", "<bg:barGraph scale=\"AUTO\"><bg:addBar label=\"A\"/></bg:barGraph>" },
			{ "fixedScale", "<bg:barGraph scale=\"2\" image=\"bar.png\"><bg:addBar label=\"A\" value=\"30\"/></bg:barGraph>" } };
		for (String[] page : pages)
			Files.writeString(dir.resolve(page[0] + ".jsp"), TAGLIBS + page[1]);
		WebAppContext context = TestServer.webApp();
		// The collection looks a path up in src/main/webapp first and in dir second, so a test
		// page named like a webapp page would be hidden by it.
		context.setBaseResource(new ResourceCollection(Resource.newResource("src/main/webapp"), Resource.newResource(dir)));
		server = new TestServer(context);
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	void theExamplePageShowsEachTagsResult() throws Exception
	{
		// Twice: the container reuses the tag handlers for the second answer.
		for (int i = 0; i < 2; i++)
		{
			// The page reads the country parameter, which is why Germany appears for DE below.
			String strPage = server.get("/pgi/TagExamples.jsp?country=DE").body();

			assertTrue(strPage.contains("<p>CA: Canada /\nCAN / 124"), strPage);
			assertTrue(strPage.contains("<p>CAN: CA,\n124: Canada,\nXX: unknown"));
			assertTrue(strPage.contains("<p>country=DE: Germany"));
			assertTrue(strPage.contains("<p>CAD: C$ /\nCanadian Dollar"));
			assertTrue(strPage.contains("<p>C$: CAD /\nCanadian Dollar"));
			assertTrue(strPage.contains("<li>userid: demo\n"));
			assertTrue(strPage.contains("<li>project: Joe\n"));
			assertTrue(strPage.contains("<p>project: [Joe][ActiveBlogs]"));
			assertTrue(strPage.contains("<p>userid: demo, email: n/a"));
			// Orders has 40 and gets a 100% bar while Inquiries has 10 and gets 25%, which is 10 /
			// 40, so the bars are sized against the largest value.
			assertTrue(strPage.contains("<td class=\"bgl\">Orders</td>\n<td class=\"bgv\">40</td>\n"
				+ "<td class=\"bgb\"><table class=\"bga\" width=\"100%\"><tr class=\"bga\"><td class=\"bga\" width=\"100%\">"));
			assertTrue(strPage.contains("<td class=\"bgl\">Inquiries</td>\n<td class=\"bgv\">10</td>\n"
				+ "<td class=\"bgb\"><table class=\"bga\" width=\"100%\"><tr class=\"bga\"><td class=\"bga\" width=\"25%\">"));
		}
		// Without the parameter the page prints no "country=" line at all.
		assertFalse(server.get("/pgi/TagExamples.jsp").body().contains("country="));
	}

	/** The page's answer, which must fail with the message. */
	static void fails(String strPage, String strMessage) throws Exception
	{
		HttpResponse<String> response = server.get("/pgi/" + strPage + ".jsp");
		assertEquals(500, response.statusCode(), strPage);
		assertTrue(response.body().contains(strMessage), response.body());
	}

	@Test
	void tagsFailWithoutWhatTheyNeed() throws Exception
	{
		fails("missingBean", "Country Bean does not exist: nobody");
		fails("notABean", "Not a Currency Bean: notABean");
		fails("missingParam", "Parameter does not exist: country");
		// The apostrophes arrive as &apos; because the error page HTML-escapes the message.
		fails("valueAndBody", "Do not specify both the &apos;value&apos; attribute and a body!");
		// This message is the JSP container's own: countryA2 is given a value but no code
		// attribute, and the library requires code for it.
		fails("countryA2WithoutCode", "attribute [code] is mandatory for tag [countryA2]");
		fails("addBarOutside", "AddBarTag should be used only inside BarGraphTag!");
		fails("barLabelOutside", "BarLabelTag should be used only directly inside AddBarTag!");
		fails("addBarWithoutValue", "Value not set! Use BarValueTag to set the value.");
	}

	@Test
	void unknownCodesGiveTheDefault() throws Exception
	{
		// countryName prints nothing for the unknown code ZZ while countryA3 prints its default
		// attribute; the brackets make the empty output visible.
		assertEquals("[][none]", server.get("/pgi/unknownCode.jsp").body());
	}

	@Test
	void aFixedScaleSizesTheImage() throws Exception
	{
		// With scale 2 and a value of 30 the image is 30 × 2 = 60 pixels wide; the page does not
		// set the height of 20.
		assertTrue(server.get("/pgi/fixedScale.jsp").body()
			.contains("<img class=\"bg\" src=\"bar.png\" height=\"20\" width=\"60\">"));
	}

	/**
	 * Pairs alternating names and values into TagData; with an odd count the last name is dropped,
	 * since 5 strings give 5 / 2 = 2 pairs.
	 */
	static TagData attributes(String... nameValues)
	{
		Object[][] attributes = new Object[nameValues.length / 2][];
		for (int i = 0; i < attributes.length; i++)
			attributes[i] = new Object[] { nameValues[2 * i], nameValues[2 * i + 1] };
		return new TagData(attributes);
	}

	@Test
	void theTEIsRejectTwoInputsAndWrongCodes()
	{
		TagExtraInfo[] countryAndCurrency = { new CountryNameTEI(), new CountryA2TEI(), new CountryA3TEI(),
			new CountryNumberTEI(), new BaseCurrencyTEI(), new CurrencyNameTEI() };
		for (TagExtraInfo tei : countryAndCurrency)
		{
			// Every country and currency TEI rejects value and param together and accepts param
			// alone beside the bean.
			assertFalse(tei.isValid(attributes("bean", "b", "value", "CA", "param", "p")), tei.toString());
			assertTrue(tei.isValid(attributes("bean", "b", "param", "p")), tei.toString());
		}
		assertFalse(new CountryNameTEI().isValid(attributes("code", "a2")));
		assertTrue(new CountryNameTEI().isValid(attributes("code", "NUMBER")));
		assertFalse(new CountryA2TEI().isValid(attributes("code", "A2")));
		assertFalse(new CountryA3TEI().isValid(attributes("code", "A3")));
		assertFalse(new CountryNumberTEI().isValid(attributes("code", "NUMBER")));
		assertTrue(new CountryNumberTEI().isValid(attributes("code", "A3")));
		assertFalse(new CurrencyNameTEI().isValid(attributes("code", "NAME")));
		// A request-time value is unknown when the page is translated, and the TEI accepts it.
		assertTrue(new CurrencyNameTEI().isValid(new TagData(new Object[][] { { "code", TagData.REQUEST_TIME_VALUE } })));

		// The variables are named by nameVar and valueVar, in that order; NESTED makes them exist
		// only inside the tag's body.
		VariableInfo[] vars = new ParameterSetIterateTEI().getVariableInfo(attributes("nameVar", "n", "valueVar", "v"));
		assertEquals("n", vars[0].getVarName());
		assertEquals("v", vars[1].getVarName());
		assertEquals(VariableInfo.NESTED, vars[0].getScope());
	}
}
