package com.obralia.pgi.op;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.obralia.OpenSSL;
import com.obralia.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A merchant's shop around the deployed webapp: GreenMail on 127.0.0.1:25, the merchant's
 * certificate served from a loopback HTTP server, and the webapp reading an INI file of the test.
 */
public class Shop
{
	public final Path dir;
	public final Path logs;
	/**
	 * The SMTP port is fixed at 25, so only one Shop can run at a time.
	 */
	public final GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
	public final HttpServer web;
	public final String home;
	public final TestServer server;

	/** iniLines: more [PGI-OrderProcessor] settings; contextParams: more webapp settings. */
	public Shop(Path dir, String iniLines, String... contextParams) throws Exception
	{
		this.dir = dir;
		logs = dir.resolve("logs");
		// The certificate files are written into dir, where the HTTP server below serves them;
		// order names cert.p7c.
		OpenSSL.certificate(dir);
		Files.writeString(dir.resolve("garbage.p7c"), "not a certificate");
		// Port 0 lets the system pick a free port; home reads the real port back after start.
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			// The request path without its leading slash is resolved against dir, so /cert.p7c
			// serves dir/cert.p7c.
			Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1));
			byte[] arrBody = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
			// A missing or empty file answers 404 with length -1, meaning no body. Anything else
			// answers 200 with the file's length.
			exchange.sendResponseHeaders(arrBody.length > 0 ? 200 : 404, arrBody.length > 0 ? arrBody.length : -1);
			exchange.getResponseBody().write(arrBody);
			exchange.close();
		});
		web.start();
		home = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
		mail.start();

		Path ini = dir.resolve("op.ini");
		Files.writeString(ini, ini(dir, iniLines));
		// INIFile and the INI path are appended as one more name, value pair after the caller's
		// context parameters.
		String[] params = Arrays.copyOf(contextParams, contextParams.length + 2);
		params[contextParams.length] = "INIFile";
		params[contextParams.length + 1] = ini.toString();
		server = new TestServer(TestServer.webApp(params));
	}

	/** An INI file's text whose folders are in folder: logs, tmp, and the programs in folder itself. */
	public static String ini(Path folder, String iniLines)
	{
		// SMTP, error and service addresses all point at the local GreenMail. The iniLines go
		// last, so extra settings land in the same section.
		return "[PGI-OrderProcessor]\nLogFolder=" + folder.resolve("logs") + "\nTmpFolder=" + folder.resolve("tmp")
			+ "\nTplFolder=src/main/webapp/WEB-INF/templates\nExeFolder=" + folder + "\nDebug=No\nSMTPServer=127.0.0.1\n"
			+ "ErrorEmail=errors@localhost\nErrorEmailName=PGI Errors\nServiceEmail=service@localhost\n"
			+ "ServiceEmailName=PGI Service\nAccessList=\n" + iniLines;
	}

	public void stop() throws Exception
	{
		server.stop();
		mail.stop();
		web.stop(0);
	}

	/** An approved online order with a certificate, changed by name, value pairs. */
	public String[] order(String... changes)
	{
		// Merchant_Home_URL is set to home, the loopback HTTP server, which serves the file named
		// by CertificateFilename.
		return change(new String[] {
			"Shopper_PaymentChoice", "online", "Transaction_Approved", "Yes", "Transaction_Type", "purchase",
			"Transaction_Approval_Text", "Approved 42", "Transaction_AuthorizationNumber", "AUTH42",
			"Merchant_ProcessorID", "TestPG", "Merchant_ProcessorProfileID", "P42",
			"Merchant_CompanyName", "Shop Inc.", "Merchant_Online_Email", "merchant@localhost",
			"Merchant_Home_URL", home, "CertificateFilename", "cert.p7c",
			"Ecom_BillTo_Postal_Name_First", "Ann", "Ecom_BillTo_Postal_Name_Last", "Lee",
			"Ecom_BillTo_Postal_City", "Toronto", "Ecom_BillTo_Online_Email", "ann@localhost",
			"Shopper_ShipTo_SameAsBilling", "Yes",
			"Ecom_Payment_Card_Type", "Visa", "Ecom_Payment_Card_Name", "Ann Lee",
			"Ecom_Payment_Card_Number", "4111 1111 1111 1111",
			"Ecom_Payment_Card_ExpDate_Month", "12", "Ecom_Payment_Card_ExpDate_Year", "2030",
			"Order_ItemName", "Book,Pen", "Order_ItemCode", "B1,P2", "Order_ItemQuantity", "2,1",
			"Order_ItemListPrice", "9.50,1.25", "Order_ItemTaxable", "0,0", "Order_TotalPrice", "20.25", "Order_CurrencyCode", "CAD" }, changes);
	}

	/** The fields with the name, value pairs of changes set; a null value drops the field. */
	public static String[] change(String[] fields, String... changes)
	{
		List<String> changed = new ArrayList<>(List.of(fields));
		for (int i = 0; i < changes.length; i += 2)
		{
			// Names sit at even indexes; the % 2 check keeps a value that equals a name from being
			// mistaken for one. A changed field is removed and its new pair appended at the end.
			int nAt = changed.indexOf(changes[i]);
			if (nAt >= 0 && nAt % 2 == 0)
				changed.subList(nAt, nAt + 2).clear();
			// For example, change(order, "CertificateFilename", null) removes that pair and adds
			// nothing back.
			if (changes[i + 1] != null)
				changed.addAll(List.of(changes[i], changes[i + 1]));
		}
		return changed.toArray(new String[0]);
	}

	public HttpResponse<String> post(String path, String[] fields) throws Exception
	{
		// Emptying the mailboxes first means mailTo and getReceivedMessages see only the mail from
		// this post.
		mail.purgeEmailFromAllMailboxes();
		return server.post(path, fields);
	}

	/** The one message received for the address. */
	public MimeMessage mailTo(String strAddress) throws Exception
	{
		MimeMessage found = null;
		for (MimeMessage message : mail.getReceivedMessages())
			for (Address to : message.getAllRecipients())
				if (to.toString().contains("<" + strAddress + ">") || to.toString().equals(strAddress))
				{
					assertNull(found, "two messages to " + strAddress);
					found = message;
				}
		assertNotNull(found, "no message to " + strAddress);
		return found;
	}

	/** The message's parts: the text and the HTML alternatives first, then the attachments. */
	public static List<BodyPart> parts(MimeMessage message) throws Exception
	{
		// The message is expected to be multipart/mixed, with a multipart/alternative of text and
		// HTML as its first part. The remaining parts are the attachments, so index 2 of the
		// result is the first attachment.
		MimeMultipart mixed = (MimeMultipart) message.getContent();
		MimeMultipart alternative = (MimeMultipart) mixed.getBodyPart(0).getContent();
		List<BodyPart> parts = new ArrayList<>(List.of(alternative.getBodyPart(0), alternative.getBodyPart(1)));
		for (int i = 1; i < mixed.getCount(); i++)
			parts.add(mixed.getBodyPart(i));
		return parts;
	}

	public static byte[] bytes(BodyPart part) throws Exception
	{
		try (InputStream in = part.getInputStream())
		{
			// These are the decoded bytes of the part, without any transfer encoding.
			return in.readAllBytes();
		}
	}
}
