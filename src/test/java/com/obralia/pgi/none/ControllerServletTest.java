/*
 * Tests the card-collecting controller at /pgi/none, which shows a card form for an order, checks
 * the entered card and then hands a valid order on to the order processor URL. One Shop fixture
 * serves all tests. start builds a base order whose processor is the webapp's own /pgi/ecbuilder,
 * and card fills that order's card fields for each case. The flow runs collect, then check, which
 * either returns to collect with the errors or forwards the order.
 */
package com.obralia.pgi.none;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obralia.pgi.op.Shop;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Calendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControllerServletTest
{
	static Shop shop;
	static String[] order;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception
	{
		shop = new Shop(dir, "");
		// The card fields are set to null here and filled in per test by card; Style lists the
		// font and colours the collect page is expected to use.
		order = Shop.change(shop.order("Order_Number", "600", "Order_ItemUnit", "pc,box"),
			"Merchant_CardsAccepted", "Visa,MasterCard,American%20Express", "Style", "Verdana,FFFFCC,EEEEEE,000033",
			"OrderProcessorURL", shop.server.url + "/pgi/ecbuilder",
			"Ecom_Payment_Card_Type", null, "Ecom_Payment_Card_Name", null, "Ecom_Payment_Card_Number", null,
			"Ecom_Payment_Card_ExpDate_Month", null, "Ecom_Payment_Card_ExpDate_Year", null);
	}

	@AfterAll
	static void stop() throws Exception
	{
		shop.stop();
	}

	static String[] card(String strName, String strNumber, int nMonth, int nYear)
	{
		return Shop.change(order, "Ecom_Payment_Card_Type", "Visa", "Ecom_Payment_Card_Name", strName,
			"Ecom_Payment_Card_Number", strNumber, "Ecom_Payment_Card_ExpDate_Month", Integer.toString(nMonth),
			"Ecom_Payment_Card_ExpDate_Year", Integer.toString(nYear));
	}

	@Test
	void collectShowsTheCardFormWithTheItemsAndCarriesTheOtherFields() throws Exception
	{
		String strPage = shop.post("/pgi/none/collect", order).body();

		assertTrue(strPage.contains("<title>Payment by Card</title>"), strPage);
		assertTrue(strPage.contains("<body bgcolor=\"#FFFFCC\" text=\"#000033\">\n<font face=\"Verdana,Geneva\">"));
		assertTrue(strPage.contains("<OPTION value=\"American Express\">American Express"));
		assertTrue(strPage.contains("<tr><td>B1</td><td>Book</td><td>2.0</td>\n<td>pc</td>"));
		assertTrue(strPage.matches("(?s).*<th align=right>[^<]*20\\.25</th>.*"));
		assertTrue(strPage.contains("<form method=POST action=\"/pgi/none/check\">"));
		assertTrue(strPage.contains("<input type=hidden name=\"Order_Number\" value=\"600\">"));
		assertTrue(strPage.contains("<input type=hidden name=\"Merchant_Online_Email\" value=\"merchant@localhost\">"));
		// The card number, entered on this form, is never carried as a hidden field.
		assertFalse(strPage.contains("type=hidden name=\"Ecom_Payment_Card_Number\""));
	}

	@Test
	void checkListsTheErrorsAndLeadsBackWithTheFields() throws Exception
	{
		int nYear = Calendar.getInstance().get(Calendar.YEAR);
		// The name is empty and the number differs from the valid one only in its last digit,
		// while December of next year keeps the expiry in the future, so exactly the two errors
		// below are expected.
		String strPage = shop.post("/pgi/none/check", card("", "4111 1111 1111 1112", 12, nYear + 1)).body();

		assertTrue(strPage.contains("<li>Please enter the name on your card."), strPage);
		assertTrue(strPage.contains("<li>The card number is not valid."));
		assertFalse(strPage.contains("expiry date is in the past"));
		assertTrue(strPage.contains("<form method=POST action=\"/pgi/none/collect\">"));
		assertTrue(strPage.contains("<input type=hidden name=\"Ecom_Payment_Card_Number\" value=\"4111 1111 1111 1112\">"));

		// Posting the fields back to collect must refill the form: the name, card type, month and
		// year preselected, and no empty option marked SELECTED.
		String strForm = shop.post("/pgi/none/collect", card("Ann Lee", "4111", 3, nYear + 1)).body();
		assertTrue(strForm.contains("name=\"Ecom_Payment_Card_Name\" size=40\n  value=\"Ann Lee\""));
		assertTrue(strForm.contains("<OPTION value=\"Visa\" SELECTED>Visa"));
		assertTrue(strForm.contains("<OPTION SELECTED>3\n"));
		assertTrue(strForm.contains("<OPTION SELECTED>" + (nYear + 1) + "\n"));
		assertFalse(strForm.contains("<OPTION SELECTED>\n"));
	}

	@Test
	void aPastMonthOfThisYearIsAnError() throws Exception
	{
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so posting it as the month number gives last month: in
		// March it is 2, meaning February. In January it is 0, no month at all, so the test is
		// skipped.
		assumeTrue(now.get(Calendar.MONTH) > 0, "January has no past month in this year");

		String strPage = shop.post("/pgi/none/check",
			card("Ann Lee", "4111 1111 1111 1111", now.get(Calendar.MONTH), now.get(Calendar.YEAR))).body();
		assertTrue(strPage.contains("<li>The expiry date is in the past.\n<br>Please check the month"), strPage);
	}

	@Test
	void aValidCardGoesOnToTheOrderProcessor() throws Exception
	{
		String strAnswer = shop.post("/pgi/none/check",
			card("Ann Lee", "4111 1111 1111 1111", 12, Calendar.getInstance().get(Calendar.YEAR) + 1)).body();

		// The order processor's plain text answer comes back through check, and the merchant is
		// mailed with the padded order number in the subject.
		assertTrue(strAnswer.startsWith("Approved: Yes\n\nMerchant Message Sent: Yes\n"), strAnswer);
		assertEquals("ecBuilder Order - TestPG/OL00000000000000600", shop.mailTo("merchant@localhost").getSubject());

		// only on to a servlet of this webapp, never into its WEB-INF
		for (String strPath : new String[] { "/pgi/WEB-INF/ecbuilder.ini", "/pgi/ecbuilder/../WEB-INF/ecbuilder.ini" })
		{
			HttpResponse<String> response = shop.post("/pgi/none/check", Shop.change(card("Ann Lee", "4111 1111 1111 1111", 12,
				Calendar.getInstance().get(Calendar.YEAR) + 1), "OrderProcessorURL", shop.server.url + strPath));
			// An OrderProcessorURL into WEB-INF, whether direct or through .., must be refused
			// with 400, and none of the ini file's content may appear.
			assertEquals(400, response.statusCode(), strPath);
			assertFalse(response.body().contains("[PGI-OrderProcessor]"));
		}
	}

	@Test
	void onlyPostsToCollectAndCheckAreAnswered() throws Exception
	{
		// A GET to collect and a POST to an unknown action are both refused with 400.
		assertEquals(400, shop.server.get("/pgi/none/collect").statusCode());
		assertEquals(400, shop.post("/pgi/none/other", order).statusCode());
	}
}
