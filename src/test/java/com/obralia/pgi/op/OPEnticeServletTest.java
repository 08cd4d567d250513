/*
 * Runs the Entice and Maximizer order processors of the webapp against two install folders, each
 * holding an EMGR.INI and programs copied from stubs/entice. Each processor finds its folder
 * through a registry file named by the registry.file system property. The tests post orders and
 * check the merchant mail, the order numbering, the MEC files placed in the workspace order
 * folder, both status pages, and the report sent when the order-desk program fails. All tests
 * share one Shop started before them, so files written by one test remain for the others.
 */
package com.obralia.pgi.op;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OPEnticeServletTest
{
	static Shop shop;
	static Path entice;
	static Path maximizer;

	/** An install folder with its EMGR.INI and the stand-in programs of stubs/entice. */
	static Path install(Path dir, String strName) throws Exception
	{
		Path folder = Files.createDirectories(dir.resolve(strName));
		for (String strProgram : new String[] { "Amgrseq.exe", "MaAmgrDesk.exe" })
			Files.copy(Path.of("stubs/entice", strProgram), folder.resolve(strProgram), StandardCopyOption.COPY_ATTRIBUTES);
		// The EMGR.INI holds the usual order processor settings plus a section whose
		// DSGN_SSL_ISAPI value appears as the 121 URL on the forward page and the status page.
		Files.writeString(folder.resolve("EMGR.INI"), Shop.ini(folder, "[EMGR Settings]\nDSGN_SSL_ISAPI=http://localhost/121\n"));
		return folder;
	}

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception
	{
		entice = install(dir, "entice");
		maximizer = install(dir, "maximizer");
		// Replacing Maximizer's order-desk program with a script that exits with code 3 makes
		// every Maximizer order fail. The last test reads this back as "Error code: 3".
		Files.writeString(maximizer.resolve("MaAmgrDesk.exe"), "#!/bin/sh\nexit 3\n");
		// Each processor reads only its own key from this file, and that key's Install Path value
		// points it at its own folder.
		Files.writeString(dir.resolve("registry.txt"),
			"[HKEY_LOCAL_MACHINE\\SOFTWARE\\Obralia Software\\Entice!\\Common]\nInstall Path=" + entice + "\n"
			+ "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Maximizer Software\\Maximizer\\Common]\nInstall Path=" + maximizer + "\n");
		// Set before the Shop creates the webapp; stop clears it again so later test classes do
		// not see it.
		System.setProperty("registry.file", dir.resolve("registry.txt").toString());
		shop = new Shop(dir, "");
	}

	@AfterAll
	static void stop() throws Exception
	{
		shop.stop();
		System.clearProperty("registry.file");
	}

	@Test
	void anOrderIsNumberedByAmgrseqAndHandedToTheOrderDesk() throws Exception
	{
		shop.post("/pgi/entice", shop.order("E_WorkspaceName", "Sales"));
		MimeMessage merchant = shop.mailTo("merchant@localhost");
		assertEquals("Entice Order - TestPG/OL00000000000000001", merchant.getSubject());
		assertEquals("\"Shop Inc.\" <merchant@localhost>", merchant.getFrom()[0].toString());
		List<BodyPart> parts = Shop.parts(merchant);
		assertEquals(3, parts.size());
		assertFalse(((String) parts.get(0).getContent()).contains("could not be inserted"));

		// The second order gets the next number, so the two orders read 1 and then 2.
		shop.post("/pgi/entice", shop.order("E_WorkspaceName", "Sales"));
		assertEquals("Entice Order - TestPG/OL00000000000000002", shop.mailTo("merchant@localhost").getSubject());

		List<Path> desk;
		// Files.list returns no fixed order, so the two MEC files are joined and checked as one
		// text rather than one by one.
		try (Stream<Path> files = Files.list(entice.resolve("Workspaces/Sales/Orders")))
		{
			desk = files.toList();
		}
		assertEquals(2, desk.size());
		String strMECs = Files.readString(desk.get(0)) + Files.readString(desk.get(1));
		assertTrue(strMECs.startsWith("\"MTI: ecBuilder Web Order\"\r\n"));
		assertTrue(strMECs.contains("Reference No:\tOL00000000000000001"));
		assertTrue(strMECs.contains("Reference No:\tOL00000000000000002"));
		// The log holds two lines per order, so two orders give a count of 2.
		assertEquals(2, Files.readAllLines(entice.resolve("logs/P42.log")).size() / 2);
	}

	@Test
	void theForwardPageLinksOnToThe121URL() throws Exception
	{
		String strPage = shop.post("/pgi/entice", shop.order("E_WorkspaceName", "Web", "PGI_ThankYouPage", "Yes",
			"PGI_ForwardProjectID", "7")).body();

		assertTrue(strPage.contains("<h1>Thank You</h1>\n<p><a href=\"http://localhost/121\">Please continue here.</a>"), strPage);
	}

	@Test
	void eachProcessorReadsItsOwnRegistryPath() throws Exception
	{
		String strMaximizer = shop.server.get("/pgi/maximizer/status").body();
		String strEntice = shop.server.get("/pgi/entice/status").body();

		assertTrue(strMaximizer.contains("<h1>Maximizer OrderProcessor v1.2</h1>"));
		assertTrue(strMaximizer.contains("<tr><th>Registry Path</th><td>SOFTWARE\\Maximizer Software\\Maximizer\\Common</td></tr>"));
		// The INI path joins the install path and EMGR.INI with a backslash, while the order-desk
		// command uses a forward slash.
		assertTrue(strMaximizer.contains("<tr><th>INI Path</th><td>" + maximizer + "\\EMGR.INI</td></tr>"));
		assertTrue(strMaximizer.contains("<tr><th>121 URL</th><td>http://localhost/121</td></tr>"));
		assertTrue(strEntice.contains("<tr><th>Registry Path</th><td>SOFTWARE\\Obralia Software\\Entice!\\Common</td></tr>"));
		assertTrue(strEntice.contains("<tr><th>INI Path</th><td>" + entice + "\\EMGR.INI</td></tr>"));
		assertTrue(strEntice.contains("<tr><th>Insert Order EXE</th><td>" + entice + "/MaAmgrDesk.exe</td></tr>"));
	}

	@Test
	void aFailingOrderDeskIsReportedInTheMerchantAndTheErrorMail() throws Exception
	{
		shop.post("/pgi/maximizer", shop.order("E_WorkspaceName", "Sales"));

		MimeMessage merchant = shop.mailTo("merchant@localhost");
		assertTrue(merchant.getSubject().startsWith("Maximizer Order - TestPG/OL"));
		assertTrue(((String) Shop.parts(merchant).get(0).getContent())
			.contains("The order could not be inserted: Error running utility!\r\nError code: 3\r\nCommand   : " + maximizer + "/MaAmgrDesk.exe "));
		assertTrue(((String) shop.mailTo("errors@localhost").getContent())
			.contains("com.obralia.pgi.op.CommandRunException: Error running utility!"));
	}
}
