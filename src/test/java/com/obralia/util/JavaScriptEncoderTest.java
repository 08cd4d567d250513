/*
 * Checks that escapeString backslash-escapes backslashes and both quotes and turns line feed,
 * return and tab into \n, \r and \t.
 */
package com.obralia.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JavaScriptEncoderTest
{
	@Test
	void escapesWhatEndsOrBreaksAStringLiteral()
	{
		assertEquals("^\\\\d+$", JavaScriptEncoder.escapeString("^\\d+$"));
		assertEquals("say \\\"it\\'s\\\"\\n\\r\\t", JavaScriptEncoder.escapeString("say \"it's\"\n\r\t"));
	}
}
