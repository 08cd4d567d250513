/*
 * Exercises small helpers, one test each: the CRC16 checksum, HTML encoding, ParameterSet parsing
 * and its value filters, Week's calendar weeks and the FreeMarker methods; the tests share no
 * state.
 */
package com.obralia.util;

import static org.junit.jupiter.api.Assertions.*;

import com.obralia.util.freemarker.HTMLEncodeMethod;
import com.obralia.util.freemarker.RoundMethod;
import com.obralia.util.freemarker.URLDecodeMethod;
import com.obralia.util.http.CCParameterFilter;
import com.obralia.util.http.EmptyParameterFilter;
import com.obralia.util.http.LengthParameterFilter;
import com.obralia.util.http.ParameterFilterSet;
import com.obralia.util.http.ParameterSet;

import java.text.ParseException;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModelException;

import org.junit.jupiter.api.Test;

class UtilitiesTest
{
	@Test
	void crc16IsTheCCITTChecksum()
	{
		CRC16 crc = new CRC16();
		crc.update("123456789".getBytes());
		assertEquals(0x31C3, crc.getValue());
		// After reset the sum starts over, and update with offset 1 and length 2 covers only '1'
		// and '2', skipping the 'x'.
		crc.reset();
		crc.update(new byte[] { 'x', '1', '2' }, 1, 2);
		assertEquals(0x20B5, crc.getValue());
	}

	@Test
	void encodersEscapeMarkup()
	{
		assertEquals("&lt;a href=&quot;x&quot;&gt;Tom &amp; Jerry&apos;s&lt;/a&gt;", HTMLEncoder.encode("<a href=\"x\">Tom & Jerry's</a>"));
	}

	@Test
	void parameterSetsParseQueryStringsAndFilterTheirValues() throws Exception
	{
		// The query holds a repeated key, '+' and %26 escapes, an empty pair from "&&" that parses
		// without error, and a key with an empty value.
		ParameterSet pset = new ParameterSet("card=4111111111111111&name=Ann+Lee&tag=a&tag=b%26c&&code=");
		assertArrayEquals(new String[] { "a", "b&c" }, pset.getParamValues("tag"));
		assertEquals("Ann Lee", pset.getParam("name"));
		assertEquals("", pset.getParam("code", "none"));
		assertEquals("none", pset.getParam("missing", "none"));
		// 4111111111111111 is beyond the int range, and getIntParam gives the default 7 for it.
		assertEquals(7, pset.getIntParam("card", 7));
		// A pair without '=' or a '%' escape that is not hex makes the constructor throw
		// ParseException.
		assertThrows(ParseException.class, () -> new ParameterSet("a=1&b"));
		assertThrows(ParseException.class, () -> new ParameterSet("a=%zz"));

		ParameterFilterSet filters = new ParameterFilterSet();
		filters.addFilter("card", new CCParameterFilter());
		filters.addFilter("name", new LengthParameterFilter());
		filters.addFilter("code", new EmptyParameterFilter());
		// toQueryString filters only the text it builds: the card keeps its first and last four
		// digits, the seven-letter name becomes "##7##", escaped as %23%237%23%23, and code stays
		// empty; pset itself is unchanged until apply.
		List<String> query = Arrays.asList(pset.toQueryString(filters).split("&"));
		assertTrue(query.containsAll(List.of("card=4111xxxxxxxx1111", "name=%23%237%23%23", "tag=a", "tag=b%26c", "code=")), query.toString());
		assertEquals("4111111111111111", pset.getParam("card"));
		filters.apply(pset);
		assertEquals("4111xxxxxxxx1111", pset.getParam("card"));
		assertEquals("12", new CCParameterFilter('*', 0, 8).filter("12"));
	}

	@Test
	void weeksRunFromSundayToSaturdayWithinTheYear()
	{
		// 1 January 2026 is a Thursday
		Week first = new Week(2026, 1);
		// Week 1 is cut at 1 January, so it runs from the Thursday to Saturday, 3 January.
		assertEquals(new GregorianCalendar(2026, 0, 1).getTime(), first.getFirst());
		assertEquals(new GregorianCalendar(2026, 0, 3).getTime(), first.getLast());
		Week second = new Week(2026, 2);
		assertEquals(new GregorianCalendar(2026, 0, 4).getTime(), second.getFirst());
		assertEquals(new GregorianCalendar(2026, 0, 10).getTime(), second.getLast());
		// A week number past the year is brought down to 53, which runs from Sunday 27 December
		// and is cut at 31 December.
		Week last = new Week(2026, 60);
		assertEquals(53, last.getWeek());
		assertEquals(new GregorianCalendar(2026, 11, 27).getTime(), last.getFirst());
		assertEquals(new GregorianCalendar(2026, 11, 31).getTime(), last.getLast());
		assertTrue(first.before(second) && second.after(first) && !first.equals(second));
		assertEquals(new Week(2026, 2), second);
		// In the pattern {0} and {1} are the first and last days, {2} the year and {3} the week
		// number.
		assertEquals("2/2026 04/Jan-10/Jan", second.format("{3}/{2,number,####} {0,date,dd/MMM}-{1,date,dd/MMM}"));

		// the week of a date: the Saturdays end weeks 1 and 2, and the days after 26 December lie in the last week
		assertEquals(first.getLast(), new Week(new GregorianCalendar(2026, 0, 3)).getLast());
		assertEquals(second.getFirst(), new Week(new GregorianCalendar(2026, 0, 10)).getFirst());
		assertEquals(second, new Week(new GregorianCalendar(2026, 0, 10)));
		Week end = new Week(new GregorianCalendar(2026, 11, 30));
		assertEquals(last, end);
		assertEquals(last.getFirst(), end.getFirst());
		assertEquals(last.getLast(), end.getLast());
	}

	@Test
	void freeMarkerMethodsFormatAndDecode() throws Exception
	{
		RoundMethod round = new RoundMethod();
		// With one argument the number is rounded to two decimals with grouping, a second argument
		// sets the decimals, and text that is not a number comes back as it is.
		assertEquals("1,234.57", ((SimpleScalar) round.exec(List.of("1234.567"))).getAsString());
		assertEquals("1,234.6", ((SimpleScalar) round.exec(List.of("1234.567", "1"))).getAsString());
		assertEquals("n/a", ((SimpleScalar) round.exec(List.of("n/a"))).getAsString());
		assertThrows(TemplateModelException.class, () -> round.exec(List.of("1", "x")));
		assertThrows(TemplateModelException.class, () -> round.exec(List.of()));
		assertEquals("a b&c", ((SimpleScalar) new URLDecodeMethod().exec(List.of("a+b%26c"))).getAsString());
		// A '%' not followed by an escape is kept as it is instead of failing.
		assertEquals("100%", ((SimpleScalar) new URLDecodeMethod().exec(List.of("100%"))).getAsString());
		assertEquals("&lt;b&gt;", ((SimpleScalar) new HTMLEncodeMethod().exec(List.of("<b>"))).getAsString());
		assertThrows(TemplateModelException.class, () -> new HTMLEncodeMethod().exec(List.of("a", "b")));
	}
}
