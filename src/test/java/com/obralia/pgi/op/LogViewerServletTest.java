/*
 * Tests the log viewer at /pgi/logs, which lists the log folder, the orders in a log file and one
 * order's parameters, and mails an order's MEC file on request. start logs orders 501 and 502
 * through the webapp, so the TestPG log holds entries 0 and 1 before any test runs. emailMEC posts
 * the mail form and takes the attachment from the test mail server, and the format test compares
 * the plain, compressed and encrypted attachments with each other.
 */
package com.obralia.pgi.op;

import static org.junit.jupiter.api.Assertions.*;

import com.obralia.OpenSSL;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogViewerServletTest
{
	static Shop shop;
	static final String LOG = "/pgi/logs/online/TestPG/Shop_Inc_.log";

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception
	{
		shop = new Shop(dir, "");
		shop.post("/pgi/ecbuilder", shop.order("Order_Number", "501"));
		shop.post("/pgi/ecbuilder", shop.order("Order_Number", "502", "Ecom_BillTo_Postal_Name_First", "Bea"));
	}

	@AfterAll
	static void stop() throws Exception
	{
		shop.stop();
	}

	@Test
	void theFolderListingLinksFilesAndFolders() throws Exception
	{
		String strPage = shop.server.get("/pgi/logs").body();
		assertTrue(strPage.contains("<a href=\"/pgi/logs/online\"><strong>online</strong></a>"), strPage);
		// counter.txt must be linked only when the file exists.
		assertTrue(strPage.contains("<a href=\"/pgi/logs/counter.txt\">counter.txt</a>") || !Files.exists(shop.logs.resolve("counter.txt")));

		assertTrue(shop.server.get("/pgi/logs/online/TestPG/").body()
			.contains("<a href=\"" + LOG + "\">Shop_Inc_.log</a>"));
	}

	@Test
	void aLogFileListsItsOrdersAndAnEntryItsParameters() throws Exception
	{
		String strPage = shop.server.get(LOG).body();
		// Order numbers appear as OL plus the number zero-padded to 17 characters, so 501 gets 14
		// zeros.
		assertTrue(strPage.contains("<td><a href=\"" + LOG + "?index=0\">OL00000000000000501</a></td>"));
		assertTrue(strPage.contains("<td><a href=\"" + LOG + "?index=1\">OL00000000000000502</a></td>"));

		strPage = shop.server.get(LOG + "?index=1").body();
		assertTrue(strPage.contains("<p>Order Number: OL00000000000000502"));
		assertTrue(strPage.contains("<td>Ecom_BillTo_Postal_Name_First</td><td><code>Bea</code></td>"));
		assertTrue(strPage.contains("<td>Ecom_Payment_Card_Number</td><td><code></code></td>"));
		assertTrue(strPage.contains("<input type=text name=email value=\"merchant@localhost\" size=50>"));
		assertTrue(strPage.contains("<option value=encrypted>Encrypted"));
	}

	@Test
	void loggedValuesAreShownAsText() throws Exception
	{
		// The order number and a parameter name carry markup that must come back escaped, and the
		// company name Mark Up gives the log file Mark_Up.log.
		shop.post("/pgi/ecbuilder", shop.order("Order_Number", "<b>5</b>", "Merchant_CompanyName", "Mark Up", "<i>Note</i>", "x"));

		String strLog = "/pgi/logs/online/TestPG/Mark_Up.log";
		// <b>5</b> is 8 characters, so padding to 17 adds 9 zeros.
		assertTrue(shop.server.get(strLog).body().contains("?index=0\">OL000000000&lt;b&gt;5&lt;/b&gt;</a>"));
		String strPage = shop.server.get(strLog + "?index=0").body();
		assertTrue(strPage.contains("<p>Order Number: OL000000000&lt;b&gt;5&lt;/b&gt;\n"), strPage);
		assertTrue(strPage.contains("<td>&lt;i&gt;Note&lt;/i&gt;</td><td><code>x</code></td>"));
	}

	/** Mails entry 0's MEC file in the format and returns the attachment the address got. */
	static byte[] emailMEC(String strFormat, String strAddress) throws Exception
	{
		// The address field puts a fixed first recipient before the one given, so each call sends
		// one message to two addresses.
		String strPage = shop.post(LOG, new String[] { "index", "0", "format", strFormat,
			"email", "one@localhost," + strAddress }).body();
		assertTrue(strPage.contains("<p>Email with MEC attachment sent properly."), strPage);
		// one message to both addresses, which GreenMail keeps once for each
		MimeMessage[] messages = shop.mail.getReceivedMessages();
		assertEquals(2, messages.length);
		assertEquals("one@localhost, " + strAddress, InternetAddress.toString(messages[0].getAllRecipients()));
		MimeMultipart parts = (MimeMultipart) messages[0].getContent();
		// Part 1 is the MEC file, named after entry 0's order number.
		assertEquals("OL00000000000000501.mec", parts.getBodyPart(1).getFileName());
		return Shop.bytes(parts.getBodyPart(1));
	}

	@Test
	void anEntrysMECFileIsMailedInEachFormat() throws Exception
	{
		String strMTI = new String(emailMEC("plain", "plain@localhost"), "ISO-8859-1");
		// ISO-8859-1 maps every byte to one char, so the bytes survive the conversion unchanged.
		assertTrue(strMTI.startsWith("\"MTI: ecBuilder Web Order\"\r\n"));
		assertTrue(strMTI.contains("Reference No:\tOL00000000000000501"));
		assertTrue(strMTI.contains("\"Ann\",\"Lee\""));

		// the plain text travels as text, whose line ends the mail makes CRLF
		strMTI = strMTI.replace("\r\n", "\n");
		// The compressed attachment must decompress, and the encrypted one must open with the key
		// in the shop folder, to the same text as the plain one.
		assertEquals(strMTI, MECFile.decompressMECFile(emailMEC("compressed", "compressed@localhost")).replace("\r\n", "\n"));
		assertEquals(strMTI, new String(OpenSSL.decrypt(shop.dir, emailMEC("encrypted", "encrypted@localhost")), "ISO-8859-1")
			.replace("\r\n", "\n"));
	}

	@Test
	void onlyTheLogFolderIsShownAndOnlyToTheAccessList() throws Exception
	{
		// A link inside the log folder that points at the shop folder must not be followed, so a
		// file reached through it answers 404.
		Files.createSymbolicLink(shop.logs.resolve("outside"), shop.dir);
		assertEquals(404, shop.server.get("/pgi/logs/outside/op.ini").statusCode());
		assertTrue(shop.server.get("/pgi/logs/missing.log").body().contains("<p>File does not exist: <code>"));

		// a request from 127.0.0.2, which the access list does not hold
		URI url = URI.create(shop.server.url);
		try (Socket socket = new Socket(url.getHost(), url.getPort(), InetAddress.getByName("127.0.0.2"), 0))
		{
			OutputStream out = socket.getOutputStream();
			out.write("GET /pgi/logs HTTP/1.0\r\n\r\n".getBytes());
			InputStream in = socket.getInputStream();
			assertTrue(new String(in.readAllBytes()).startsWith("HTTP/1.1 404 "));
		}
	}
}
