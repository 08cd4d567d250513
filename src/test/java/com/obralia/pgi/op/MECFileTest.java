package com.obralia.pgi.op;

import static org.junit.jupiter.api.Assertions.*;

import com.obralia.util.http.ParameterSet;

import java.text.ParseException;
import java.util.Date;
import java.util.zip.DataFormatException;

import org.junit.jupiter.api.Test;

class MECFileTest
{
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

		assertTrue(strMTI.contains("\"Ann\",\"O'Neil\""));
		assertTrue(strMTI.contains(",\"The \"\"Big\"\" City\","));
		assertTrue(new String(arrCompressed, "ISO-8859-1").startsWith("ObraLia File."));
		assertFalse(new String(arrCompressed, "ISO-8859-1").contains("O'Neil"));
		assertEquals(strMTI, MECFile.decompressMECFile(arrCompressed));
	}

	@Test
	void damagedMECFileIsRefused() throws Exception
	{
		byte[] arrCompressed = MECFile.compressMECFile("MTI text");

		arrCompressed[arrCompressed.length - 1] ^= 1;
		assertThrows(DataFormatException.class, () -> MECFile.decompressMECFile(arrCompressed));
		arrCompressed[0] = 'X';
		assertThrows(ParseException.class, () -> MECFile.decompressMECFile(arrCompressed));
	}
}
