/*
 * Runs the webapp with a LoggingDataSource against a MariaDB whose URL is given in the pgi.log.url
 * system property, and checks the LogHits row each order leaves. Checked are the order number
 * derived from the row ID, the flags, the parameters without the card number, decrypted PSNs for
 * developer versions, and recorded errors. The tests run in a fixed order because the fourth stops
 * the database, after which orders fall back to the file log. The fifth starts a second webapp
 * whose data source name is not available.
 */
package com.obralia.pgi.op.log;

import static org.junit.jupiter.api.Assertions.*;

import com.obralia.MariaDB;
import com.obralia.TestServer;
import com.obralia.pgi.op.Shop;
import com.obralia.pgi.op.crypto.PSNDecryptor;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.spec.ElGamalParameterSpec;
import org.bouncycastle.jce.spec.ElGamalPublicKeySpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DBLoggerTest
{
	static MariaDB db;
	static Shop shop;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception
	{
		db = new MariaDB();
		// Set before the Shop creates the webapp, and cleared in stop.
		System.setProperty("pgi.log.url", db.url);
		shop = new Shop(dir, "LoggingDataSource=java:comp/env/jdbc/PGILog\n");
	}

	@AfterAll
	static void stop() throws Exception
	{
		shop.stop();
		db.stop();
		System.clearProperty("pgi.log.url");
	}

	/** The log row of the company's order: its columns by name. */
	static ResultSet row(String strCompany) throws Exception
	{
		// The connection, statement and result set stay open so the caller can read the columns; a
		// missing row fails the test at once.
		Connection connection = db.connect();
		PreparedStatement select = connection.prepareStatement("SELECT * FROM LogHits WHERE CompanyName = ?");
		select.setString(1, strCompany);
		ResultSet row = select.executeQuery();
		assertTrue(row.next(), "no row for " + strCompany);
		return row;
	}

	@Test
	@Order(1)
	void anOrderIsLoggedAsARowThatUpdateHitCompletes() throws Exception
	{
		shop.post("/pgi/ecbuilder", shop.order("Merchant_CompanyName", "Row Shop",
			"Merchant_ProcessorTestMode", "yes", "Merchant_Postal_CountryCode", "CA"));

		ResultSet row = row("Row Shop");
		// The order number is OL followed by the row ID padded to 17 digits, so ID 5 gives
		// OL00000000000000005.
		assertEquals(String.format("OL%017d", row.getLong("ID")), row.getString("OrderNo"));
		assertEquals("online", row.getString("OrderType"));
		assertEquals(20.25, row.getDouble("TotalAmount"));
		assertEquals("CAD", row.getString("CurrencyCode"));
		assertEquals("TestPG", row.getString("Gateway"));
		assertEquals("CA", row.getString("CountryCode"));
		assertEquals("Y", row.getString("Approved"));
		assertEquals("Y", row.getString("TestMode"));
		assertEquals("Y", row.getString("Certificate"));
		// Posts come from the loopback address through the Java HTTP client, which is what the IP
		// and Browser columns record.
		assertEquals("127.0.0.1", row.getString("ShopperIP"));
		assertTrue(row.getString("Browser").startsWith("Java-http-client"), row.getString("Browser"));
		assertTrue(row.getString("Params").contains("Ecom_BillTo_Postal_Name_First=Ann"));
		assertTrue(row.getString("Params").contains("Ecom_Payment_Card_Number=&"));
		assertFalse(row.getString("Params").contains("4111"));
		assertNull(row.getString("EPSN"));
		assertNull(row.getString("Trial"));
		assertEquals("Y", row.getString("MerchantEmailSent"));
		assertEquals("Y", row.getString("ShopperEmailSent"));
		assertEquals("Y", row.getString("MerchantEmailEncrypted"));
		assertTrue(row.getInt("ProcessingTime") >= 0 && !row.wasNull());
		assertNull(row.getString("Errors"));
		// While database logging works, no file log folder is created.
		assertFalse(Files.exists(shop.logs.resolve("online")));
	}

	@Test
	@Order(2)
	void anUnparsableTotalLeavesTheAmountNull() throws Exception
	{
		// "free" cannot be parsed as a number, so the amount stays null and the
		// NumberFormatException goes into Errors. Dropping the certificate gives N for both
		// certificate columns.
		shop.post("/pgi/ecbuilder", shop.order("Merchant_CompanyName", "Cheap Shop", "Order_TotalPrice", "free",
			"CertificateFilename", null));

		ResultSet row = row("Cheap Shop");
		assertNull(row.getObject("TotalAmount"));
		assertEquals("N", row.getString("Certificate"));
		assertEquals("N", row.getString("MerchantEmailEncrypted"));
		assertTrue(row.getString("Errors").contains("java.lang.NumberFormatException"), row.getString("Errors"));
	}

	/** A PSN blob for PSNDecryptor's key: the hex Blowfish text, '-', the hex ElGamal-encrypted Blowfish key. */
	static String blob(String strPSN) throws Exception
	{
		// The key is 16 bytes. The PSN is zero-padded or cut to 16 bytes, two Blowfish blocks of
		// 8, so NoPadding needs no padding of its own.
		byte[] arrKey = "a Blowfish key!!".getBytes();
		Cipher blowfish = Cipher.getInstance("Blowfish/ECB/NoPadding");
		blowfish.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(arrKey, "Blowfish"));
		byte[] arrPSN = blowfish.doFinal(Arrays.copyOf(strPSN.getBytes(), 16));

		// the key block: random padding, the key, and the key's length last
		byte[] arrBlock = new byte[arrKey.length + 2];
		// A fixed first byte makes the blob repeatable; with a 16-byte key the block is 18 bytes,
		// with 16 in its last byte.
		arrBlock[0] = 0x5a;
		System.arraycopy(arrKey, 0, arrBlock, 1, arrKey.length);
		arrBlock[arrBlock.length - 1] = (byte) arrKey.length;
		// PSNDecryptor's private key has x = 0, so the public value that goes with it is g^0 = 1
		Field p = PSNDecryptor.class.getDeclaredField("s_bigiElGamalP");
		Field g = PSNDecryptor.class.getDeclaredField("s_bigiElGamalG");
		p.setAccessible(true);
		g.setAccessible(true);
		Cipher elGamal = Cipher.getInstance("ElGamal/ECB/NoPadding");
		elGamal.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("ElGamal").generatePublic(new ElGamalPublicKeySpec(
			BigInteger.ONE, new ElGamalParameterSpec((BigInteger) p.get(null), (BigInteger) g.get(null)))));

		// The blob has the form: hex Blowfish text, '-', hex of the encrypted key block.
		return HexFormat.of().formatHex(arrPSN) + "-" + HexFormat.of().formatHex(elGamal.doFinal(arrBlock));
	}

	@Test
	@Order(3)
	void developerVersionsStoreTheClearPSNs() throws Exception
	{
		// The stored Version shows the %20 as a space. A valid MPSN blob is decrypted as well.
		shop.post("/pgi/ecbuilder", shop.order("Merchant_CompanyName", "Dev Shop", "AppVersion", "ecBuilder%20Developer%205.0",
			"Merchant_EPSN", blob("0512345"), "Merchant_MPSN", blob("M-777")));
		// An MPSN without '-' leaves MPSN null and records its error, while the valid EPSN is
		// still stored.
		shop.post("/pgi/ecbuilder", shop.order("Merchant_CompanyName", "Full Shop", "AppVersion", "ecBuilder Developer 5.0",
			"Merchant_EPSN", blob("0712345"), "Merchant_MPSN", "not a blob"));
		// For a Pro version the EPSN is not decrypted, so EPSN and Trial stay null.
		shop.post("/pgi/ecbuilder", shop.order("Merchant_CompanyName", "Pro Shop", "AppVersion", "ecBuilder Pro 5.0",
			"Merchant_EPSN", blob("0512345")));

		ResultSet row = row("Dev Shop");
		assertEquals("ecBuilder Developer 5.0", row.getString("Version"));
		assertEquals("0512345", row.getString("EPSN"));
		assertEquals("M-777", row.getString("MPSN"));
		assertEquals("Y", row.getString("Trial"));
		row = row("Full Shop");
		assertEquals("0712345", row.getString("EPSN"));
		assertEquals("N", row.getString("Trial"));
		assertNull(row.getString("MPSN"));
		assertTrue(row.getString("Errors").contains("PSN blob does not contain a '-'."), row.getString("Errors"));
		row = row("Pro Shop");
		assertNull(row.getString("EPSN"));
		assertNull(row.getString("Trial"));
	}

	@Test
	@Order(4)
	void withTheDatabaseDownTheOrderIsLoggedToTheFile() throws Exception
	{
		// With the database stopped, the order is still mailed and written to the file log. The
		// insertEntry stack trace goes to the error address.
		db.stop();

		shop.post("/pgi/ecbuilder", shop.order("Order_Number", "4321", "Merchant_CompanyName", "Down Shop"));

		assertTrue(Files.readString(shop.logs.resolve("online/TestPG/Down_Shop.log"))
			.contains("SafeSalesOrderNumber=OL00000000000004321"));
		assertEquals("ecBuilder Order - TestPG/OL00000000000004321", shop.mailTo("merchant@localhost").getSubject());
		assertTrue(((String) shop.mailTo("errors@localhost").getContent()).contains("at com.obralia.pgi.op.log.DBLogger.insertEntry("));
	}

	@Test
	@Order(5)
	void withoutItsDataSourceTheOrderProcessorLogsToTheFile(@TempDir Path dir) throws Exception
	{
		Path ini = dir.resolve("op.ini");
		Files.writeString(ini, Shop.ini(dir, "LoggingDataSource=java:comp/env/jdbc/Missing\n"));
		// A second webapp with its own INI, naming a data source that is not available; its log
		// folder is under this test's dir.
		TestServer server = new TestServer(TestServer.webApp("INIFile", ini.toString()));

		// The fields come from the first Shop, whose web server still serves the certificate named
		// in them.
		String strAnswer = server.post("/pgi/ecbuilder", shop.order("Order_Number", "4322", "Merchant_CompanyName", "File Shop")).body();
		server.stop();
		assertTrue(strAnswer.startsWith("Approved: Yes\n"), strAnswer);
		assertTrue(Files.readString(dir.resolve("logs/online/TestPG/File_Shop.log")).contains("SafeSalesOrderNumber=OL00000000000004322"));
	}
}
