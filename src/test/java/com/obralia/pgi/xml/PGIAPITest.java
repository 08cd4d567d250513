/*
 * Parses PGIAPI documents given as strings and checks the values read back, the cursors over
 * variable groups and their variables, and that malformed XML fails.
 */
package com.obralia.pgi.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class PGIAPITest
{
	static PGIAPI parse(String strXML) throws Exception
	{
		PGIAPI doc = new PGIAPI();
		doc.parse(new ByteArrayInputStream(strXML.getBytes(StandardCharsets.UTF_8)));
		return doc;
	}

	@Test
	void readsVersionDescriptionGroupsAndVariables() throws Exception
	{
		PGIAPI doc = parse("<PGIAPI><Version>2.1</Version><Description>Test API</Description>"
			+ "<VariableGroup><Name>Card</Name>"
			+ "<Variable type=\"select\" required=\"yes\"><Name>Ecom_Payment_Card_Type</Name><Code>PayCardType</Code>"
			+ "<Select><Option>Visa</Option><Option>JCB</Option></Select></Variable>"
			+ "<Variable><Name>Ecom_Payment_Card_Number</Name><PerlRegExp>^[0-9 ]+$</PerlRegExp></Variable>"
			+ "</VariableGroup><VariableGroup><Name>Empty</Name></VariableGroup></PGIAPI>");

		assertEquals("2.1", doc.getVersion());
		assertEquals("Test API", doc.getDescription());
		assertTrue(doc.hasVariable("Ecom_Payment_Card_Number"));
		// hasVariable looks a variable up by its Name, so the Code PayCardType is not found.
		assertFalse(doc.hasVariable("PayCardType"));

		// nextVariableGroup and nextVariable return the next item on each call; the group Empty,
		// which holds no variables, is still returned.
		VariableGroup group = doc.nextVariableGroup();
		assertEquals("Card", group.getName());
		Variable type = group.nextVariable();
		assertEquals(Variable.TYPE_SELECT, type.getType());
		assertTrue(type.isRequired());
		assertEquals("PayCardType", type.getCode());
		assertArrayEquals(new String[] { "Visa", "JCB" }, type.getOptions());
		Variable number = group.nextVariable();
		assertEquals("^[0-9 ]+$", number.getPerlRegExp());
		assertFalse(number.hasCode());
		assertFalse(group.hasMoreVariables());

		assertEquals("Empty", doc.nextVariableGroup().getName());
		assertFalse(doc.hasMoreVariableGroups());
		// resetVariableGroups moves the group cursor back, so the next call gives the first group
		// again.
		doc.resetVariableGroups();
		assertEquals("Card", doc.nextVariableGroup().getName());
	}

	@Test
	void malformedXMLFails()
	{
		// Version is never closed, so parsing throws SAXException instead of returning a partial
		// document.
		assertThrows(SAXException.class, () -> parse("<PGIAPI><Version>1</PGIAPI>"));
	}
}
