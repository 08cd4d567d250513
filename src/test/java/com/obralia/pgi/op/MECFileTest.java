/*
 * Checks the MEC file round trip: an order request becomes MTI text, which is compressed behind a
 * readable header and then decompressed back to the same text. Damaged bytes and a broken header
 * are refused with different exceptions. Other tests run the compression from many threads at
 * once, build an MTI file with a single field, and check how the list tokenizer treats empty and
 * trailing tokens.
 */
package com.obralia.pgi.op;

import static org.junit.jupiter.api.Assertions.*;

import com.obralia.util.http.ParameterSet;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.DataFormatException;

import org.junit.jupiter.api.Test;

class MECFileTest
{
	/**
	 * The fields are URL-encoded query text, so %27 arrives as an apostrophe, %22 as a double
	 * quote and + as a space. The test below checks how these characters are written into the MTI
	 * text.
	 */
	static LogEntryRequest order() throws ParseException
	{
		return new LogEntryRequest(new ParameterSet("Shopper_PaymentChoice=online&Transaction_Approved=Yes"
			+ "&Transaction_Type=purchase&Ecom_BillTo_Postal_Name_First=Ann&Ecom_BillTo_Postal_Name_Last=O%27Neil"
			+ "&Ecom_BillTo_Postal_City=The+%22Big%22+City&Order_ItemName=Book&Order_ItemQuantity=2&Order_ItemListPrice=9.50&Order_TotalPrice=19.00"),
			new Date(), "OL00000000000000042");
	}

	@Test
	void compressedMECFileDecompressesToTheMTIText() throws Exception
	{
		LogEntryRequest order = order();
		String strMTI = MECFile.createMECFile(order);
		byte[] arrCompressed = MECFile.createCompressedMECFile(order);

		// Inside a quoted MTI value a double quote is doubled, so "Big" is written as ""Big"".
		assertTrue(strMTI.contains("\"Ann\",\"O'Neil\""));
		assertTrue(strMTI.contains(",\"The \"\"Big\"\" City\","));
		assertTrue(new String(arrCompressed, "ISO-8859-1").startsWith("ObraLia File."));
		// The order text must not be readable anywhere in the compressed bytes after the header.
		assertFalse(new String(arrCompressed, "ISO-8859-1").contains("O'Neil"));
		assertEquals(strMTI, MECFile.decompressMECFile(arrCompressed));
	}

	@Test
	void damagedMECFileIsRefused() throws Exception
	{
		byte[] arrCompressed = MECFile.compressMECFile("MTI text");

		// Flipping the last bit damages the compressed body but leaves the header intact, so the
		// body check fails with DataFormatException. Changing the first byte breaks the header
		// itself, which is reported as ParseException instead.
		arrCompressed[arrCompressed.length - 1] ^= 1;
		assertThrows(DataFormatException.class, () -> MECFile.decompressMECFile(arrCompressed));
		arrCompressed[0] = 'X';
		assertThrows(ParseException.class, () -> MECFile.decompressMECFile(arrCompressed));
	}

	@Test
	void ordersAreCompressedAndDecompressedAtTheSameTime() throws Exception
	{
		// Runs 2000 round trips on 8 threads, and each future must return exactly its own text.
		// State shared between calls that mixed up inputs would show as a mismatch.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<String>> texts = new ArrayList<>();
		for (int i = 0; i < 2000; i++)
		{
			String strMTI = "MTI text " + i;
			texts.add(pool.submit(() -> MECFile.decompressMECFile(MECFile.compressMECFile(strMTI))));
		}
		for (int i = 0; i < texts.size(); i++)
			assertEquals("MTI text " + i, texts.get(i).get());
		pool.shutdown();
	}

	@Test
	void anMTIFileNeedsNoUniqueIdentifier()
	{
		MTIFile mti = new MTIFile();
		mti.setDescription("List");
		mti.addField("NAME", MTIFile.ALPHA, 9);
		mti.addRecord(new String[] { "Ann" });

		// Every line ends in CRLF: the quoted description, a fixed header line, the field names,
		// the field types written as TYPE-width, then one line per record.
		assertEquals("\"MTI: List\"\r\n\"BUSINESS_PEOPLE\",\"1\"\r\n\"NAME\"\r\n\"ALPHA-9\"\r\n\"Ann\"\r\n", mti.toString());
	}

	@Test
	void aTrailingSeparatorEndsTheList()
	{
		ListTokenizer tokens = new ListTokenizer("a,,b,", ",");

		// The empty token between the two commas counts, but the final comma adds none, so "a,,b,"
		// gives 3 tokens.
		assertEquals(3, tokens.countTokens());
		assertEquals(List.of("a", "", "b"), List.of(tokens.nextToken(), tokens.nextToken(), tokens.nextToken()));
		assertFalse(tokens.hasMoreTokens());
	}
}
