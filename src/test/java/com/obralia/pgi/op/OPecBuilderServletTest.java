/*
 * Posts ecBuilder orders and inquiries through a shared Shop and checks what comes back. That
 * covers the plain answer text, the merchant mail with its text, HTML, vCard and MEC parts, the
 * shopper confirmation, the thank-you pages, the file logs, the status page and the InternetSecure
 * entry point. The MEC file is encrypted when the certificate can be used and is otherwise
 * compressed, with the reason told to the merchant and errors mailed. Setup also makes an expired
 * self-signed certificate, so each certificate case can be exercised.
 */
package com.obralia.pgi.op;

import static org.junit.jupiter.api.Assertions.*;

import com.obralia.OpenSSL;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OPecBuilderServletTest
{
	static Shop shop;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception
	{
		shop = new Shop(dir, "");
		// Makes a new RSA key and request, then a self-signed certificate valid for -1 days, which
		// is already expired when an order names it. The Shop's web server serves it from dir by
		// its file name.
		OpenSSL.run(dir, "req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", "old.key", "-out", "old.csr", "-subj", "/CN=Old");
		OpenSSL.run(dir, "x509", "-req", "-in", "old.csr", "-signkey", "old.key", "-days", "-1", "-out", "expired.pem");
	}

	@AfterAll
	static void stop() throws Exception
	{
		shop.stop();
	}

	static String text(BodyPart part) throws Exception
	{
		// Mail text arrives with CRLF line ends; turning them into LF lets the assertions use \n.
		return ((String) part.getContent()).replace("\r\n", "\n");
	}

	@Test
	void anOrderMailsTheMerchantTheEncryptedMECFileAndTheShopperAConfirmation() throws Exception
	{
		// Order_Number 1234 becomes OL00000000000001234, that is OL plus the number padded to 17
		// digits. Montréal checks that a non-ASCII letter survives into the ISO-8859-1 MTI text.
		HttpResponse<String> response = shop.post("/pgi/ecbuilder", shop.order("Order_Number", "1234", "Ecom_BillTo_Postal_City", "Montréal"));

		// The answer holds the approval flag, whether each mail was sent, and the text taken from
		// Transaction_Approval_Text.
		assertEquals("Approved: Yes\n\nMerchant Message Sent: Yes\nShopper  Message Sent: Yes\n\nApproved 42\n", response.body());
		// One mail goes to the merchant and one to the shopper. Because post empties the mailboxes
		// first, only this order's mail is counted.
		assertEquals(2, shop.mail.getReceivedMessages().length);

		MimeMessage merchant = shop.mailTo("merchant@localhost");
		assertEquals("ecBuilder Order - TestPG/OL00000000000001234", merchant.getSubject());
		// The mail comes from the service address but Reply-To is the shopper, so a reply from the
		// merchant reaches the shopper.
		assertEquals("PGI Service <service@localhost>", merchant.getFrom()[0].toString());
		assertEquals("Ann Lee <ann@localhost>", merchant.getReplyTo()[0].toString());
		List<BodyPart> parts = Shop.parts(merchant);
		assertTrue(text(parts.get(0)).startsWith("Order OL00000000000001234\n"));
		// There is one line per item: quantity, code, name, list price and line amount, for
		// example 2 × 9.50 = 19.00. The two items add up to 20.25.
		assertTrue(text(parts.get(0)).contains("  2  B1 Book : 9.50 = 19.00\n  1  P2 Pen : 1.25 = 1.25\n"));
		assertTrue(text(parts.get(0)).contains("Total: 20.25 CAD"));
		assertTrue(parts.get(1).isMimeType("text/html"));
		assertTrue(text(parts.get(1)).contains("<td>Book</td>"));
		assertEquals("customer.vcf", parts.get(2).getFileName());
		assertTrue(new String(Shop.bytes(parts.get(2))).contains("EMAIL;INTERNET:ann@localhost"));
		assertEquals("OL00000000000001234.mec", parts.get(3).getFileName());
		// The fourth part is the MEC file, decrypted here with the key material OpenSSL keeps in
		// shop.dir.
		String strMTI = new String(OpenSSL.decrypt(shop.dir, Shop.bytes(parts.get(3))), "ISO-8859-1");
		assertTrue(strMTI.startsWith("\"MTI: ecBuilder Web Order\"\r\n"));
		assertTrue(strMTI.contains("\"Ann\",\"Lee\""));
		assertTrue(strMTI.contains(",\"Montréal\","), strMTI);
		assertTrue(strMTI.contains("Reference No:\tOL00000000000001234"));
		// The card number sent as "4111 1111 1111 1111" appears without its spaces in the MEC
		// file.
		assertTrue(strMTI.contains("Card Number:\t\t4111111111111111"));

		MimeMessage shopper = shop.mailTo("ann@localhost");
		assertEquals("Order Confirmation", shopper.getSubject());
		assertEquals("\"Shop Inc.\" <merchant@localhost>", shopper.getFrom()[0].toString());
		parts = Shop.parts(shopper);
		assertTrue(text(parts.get(0)).startsWith("Thank you for your order.\n\nOrder number: OL00000000000001234\n"));
		// The shopper's third part is the merchant's vCard, just as the merchant's third part is
		// the customer's.
		assertEquals("merchant.vcf", parts.get(2).getFileName());
		assertTrue(new String(Shop.bytes(parts.get(2))).contains("ORG:Shop Inc."));
	}

	@Test
	void withoutACertificateTheMECFileIsCompressed() throws Exception
	{
		// A null value drops CertificateFilename from the order altogether.
		shop.post("/pgi/ecbuilder", shop.order("Order_Number", "77", "CertificateFilename", null));

		List<BodyPart> parts = Shop.parts(shop.mailTo("merchant@localhost"));
		assertTrue(MECFile.decompressMECFile(Shop.bytes(parts.get(3))).contains("Reference No:\tOL00000000000000077"));
		assertTrue(text(parts.get(0)).contains("The attached MEC file is not encrypted: No certificate file name!"));
		// Still only two mails: a missing certificate name sends no error mail.
		assertEquals(2, shop.mail.getReceivedMessages().length);
	}

	@Test
	void anInvalidCertificateIsReportedAndTheMECFileCompressed() throws Exception
	{
		// garbage.p7c can be fetched but its content is not a certificate, so encryption fails and
		// an error mail follows.
		shop.post("/pgi/ecbuilder", shop.order("Order_Number", "78", "CertificateFilename", "garbage.p7c"));

		List<BodyPart> parts = Shop.parts(shop.mailTo("merchant@localhost"));
		assertTrue(text(parts.get(0)).contains("The attached MEC file is not encrypted: Invalid certificate"));
		assertTrue(MECFile.decompressMECFile(Shop.bytes(parts.get(3))).contains("Reference No:\tOL00000000000000078"));
		MimeMessage error = shop.mailTo("errors@localhost");
		// The error subject is built from the gateway, the profile and the order number.
		assertEquals("Servlet Error: TestPG/P42/OL00000000000000078", error.getSubject());
		assertTrue(((String) error.getContent()).contains("Cannot encrypt attachement: Invalid certificate"));
	}

	@Test
	void anExpiredCertificateIsReportedToTheMerchant() throws Exception
	{
		shop.post("/pgi/ecbuilder", shop.order("Order_Number", "82", "CertificateFilename", "expired.pem"));

		MimeMessage[] messages = shop.mail.getReceivedMessages();
		// The merchant receives two mails here, the order and the certificate notice, so mailTo
		// would fail on the merchant address. The notice is therefore found by its subject.
		assertEquals(3, messages.length);
		MimeMessage notice = null;
		for (MimeMessage message : messages)
			if (message.getSubject().equals("Invalid Digital Certificate"))
				notice = message;
		assertNotNull(notice);
		assertEquals("merchant@localhost", notice.getAllRecipients()[0].toString());
		assertTrue(((String) notice.getContent()).contains("Order Number   : OL00000000000000082"));
		assertTrue(((String) notice.getContent()).contains("Cannot encrypt attachement: Expired certificate"));
	}

	@Test
	void anInquiryUsesTheInquiryTemplatesAndSubjects() throws Exception
	{
		shop.post("/pgi/ecbuilder", shop.order("Order_Number", "79", "Shopper_PaymentChoice", "general_inquiry",
			"Order_InquirySubject", "Delivery", "Order_AddInfo", "When does it ship?"));

		MimeMessage merchant = shop.mailTo("merchant@localhost");
		// Inquiries use their own subject, with "General" in place of the gateway, and their own
		// templates.
		assertEquals("ecBuilder Inquiry - General/OL00000000000000079", merchant.getSubject());
		String strText = text(Shop.parts(merchant).get(0));
		assertTrue(strText.startsWith("Inquiry OL00000000000000079 (general_inquiry)\n"));
		assertTrue(strText.contains("Subject: Delivery\n"));
		assertTrue(strText.contains("Message:\nWhen does it ship?"));
		MimeMessage shopper = shop.mailTo("ann@localhost");
		assertEquals("Inquiry Confirmation", shopper.getSubject());
		assertTrue(text(Shop.parts(shopper).get(0)).startsWith("Thank you for your inquiry."));
	}

	@Test
	void theThankYouPageShowsTheOrderNumber() throws Exception
	{
		String strPage = shop.post("/pgi/ecbuilder", shop.order("Order_Number", "80", "PGI_ThankYouPage", "Yes")).body();

		assertTrue(strPage.contains("<h1>Thank You for Your Order</h1>"), strPage);
		assertTrue(strPage.contains("<strong>OL00000000000000080</strong>"));
		assertTrue(strPage.contains("The merchant has received your order."));
		assertTrue(strPage.contains("<a href=\"mailto:merchant@localhost\">"));

		strPage = shop.post("/pgi/ecbuilder", shop.order("Order_Number", "81", "PGI_ThankYouPage", "Yes",
			"Shopper_PaymentChoice", "item_inquiry")).body();
		assertTrue(strPage.contains("Your inquiry number is <strong>OL00000000000000081</strong>"), strPage);
	}

	@Test
	void ordersAreLoggedWithoutCardDataAndNumberedByTheCounter() throws Exception
	{
		Path counter = shop.logs.resolve("counter.txt");
		// Earlier tests may have moved the counter already, so the expected numbers start from
		// whatever the file holds now.
		long lNext = Files.exists(counter) ? Long.parseLong(Files.readString(counter).trim()) : 0;

		shop.post("/pgi/ecbuilder", shop.order("Merchant_CompanyName", "Counter & Co"));
		shop.post("/pgi/ecbuilder", shop.order("Merchant_CompanyName", "Counter & Co"));

		assertEquals(Long.toString(lNext + 2), Files.readString(counter).trim());
		// The file is named from the company: each of the space, & and space in "Counter & Co"
		// becomes _. Each order writes two lines, so two orders give 4.
		List<String> log = Files.readAllLines(shop.logs.resolve("online/TestPG/Counter___Co.log"));
		assertEquals(4, log.size());
		assertTrue(log.get(1).contains("SafeSalesOrderNumber=" + String.format("OL%017d", lNext)));
		assertTrue(log.get(3).contains("SafeSalesOrderNumber=" + String.format("OL%017d", lNext + 1)));
		assertTrue(log.get(1).contains("Ecom_BillTo_Postal_Name_First=Ann"));
		// The card number key is kept but its value is empty, whether another field follows or it
		// ends the line.
		assertTrue(log.get(1).contains("Ecom_Payment_Card_Number=&") || log.get(1).endsWith("Ecom_Payment_Card_Number="));
		assertFalse(log.get(1).contains("4111"));
	}

	@Test
	void internetSecureAnswersAreTakenOnlyFromItsScript() throws Exception
	{
		String[] is = shop.order("Order_Number", "90", "Ecom_BillTo_Online_Email", null, "CustomerName", "Bob Smith",
			"CustomerEmail", "bob@localhost", "CustomerCountry", "CA", "CustomerProvince", "ON",
			"Verbage", "Test Approved", "NiceVerbage", "Your card was approved", "receiptnumber", "R-9");

		// Ignored before the address (here without a country or province) is read.
		assertEquals("Request Ignored!\n", shop.post("/pgi/ecbuilder/is",
			Shop.change(is, "CustomerCountry", null, "CustomerProvince", null)).body());
		assertEquals(0, shop.mail.getReceivedMessages().length);
		// The ignored request is written to ignored.log, with its values still URL-encoded.
		assertTrue(Files.readString(shop.logs.resolve("ignored.log")).contains("CustomerName=Bob+Smith"));

		// Posted from a RefererURL ending in internetsecure.cgi, the Customer* fields are used.
		// Codes CA and ON appear as Canada and Ontario, and receiptnumber appears as the
		// authorization.
		String strAnswer = shop.post("/pgi/ecbuilder/is", Shop.change(is,
			"RefererURL", "https://payments.example/process/internetsecure.cgi")).body();
		assertTrue(strAnswer.startsWith("Approved: Yes\n"), strAnswer);
		assertTrue(strAnswer.endsWith("\nYour card was approved\n"));
		String strText = text(Shop.parts(shop.mailTo("merchant@localhost")).get(0));
		assertTrue(strText.contains(" Bob Smith\n"));
		assertTrue(strText.contains("Ontario"));
		assertTrue(strText.contains("  Canada\n"));
		assertTrue(strText.contains("Authorization: R-9"));
		assertEquals("Order Confirmation", shop.mailTo("bob@localhost").getSubject());

		// A code that is not in the tables reaches the error mail; the order goes on.
		strAnswer = shop.post("/pgi/ecbuilder/is", Shop.change(is, "RefererURL", "https://x.example/internetsecure.cgi",
			"CustomerCountry", "GB", "CustomerProvince", null)).body();
		// An unknown code does not stop the order: it is approved and both mails are still sent.
		assertTrue(strAnswer.startsWith("Approved: Yes\n\nMerchant Message Sent: Yes\nShopper  Message Sent: Yes\n"), strAnswer);
		assertTrue(text(Shop.parts(shop.mailTo("merchant@localhost")).get(0)).contains("  United Kingdom\n"));
		// The missing province shows up as an empty code after the colon.
		assertTrue(((String) shop.mailTo("errors@localhost").getContent()).contains("Unknown province/state code: \r\n"));
	}

	@Test
	void theStatusPageAnswersLocalRequests() throws Exception
	{
		shop.post("/pgi/ecbuilder", shop.order("Order_Number", "91"));
		HttpResponse<String> status = shop.server.get("/pgi/ecbuilder/status");

		assertEquals(200, status.statusCode());
		assertTrue(status.body().contains("<h1>ecBuilder OrderProcessor v1.1</h1>"));
		assertTrue(status.body().contains("<tr><th>SMTP Servers</th><td><ol type=\"i\"><li>127.0.0.1</ol></td></tr>"));
		assertTrue(status.body().contains("<tr><td><code>MerOrdTXT_en.msg</code></td><td>"));
		assertFalse(status.body().contains("<td>NEVER</td>"));
		// Any other path under the servlet answers 404.
		assertEquals(404, shop.server.get("/pgi/ecbuilder/other").statusCode());
	}
}
