/*
 * Checks the two constant generators by running their main methods against the webapp's pgiapi.xml
 * and parsing what they print. run captures System.out for one call, and matches pulls name and
 * value pairs out of the text with a regular expression. Each test therefore compares maps instead
 * of the exact layout.
 */
package com.obralia.pgi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ConstantsGeneratorTest
{
	static final String API = "src/main/webapp/WEB-INF/pgiapi.xml";

	static String run(ThrowingRunnable generator) throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			generator.run();
		}
		finally
		{
			// Restoring in finally keeps later output going to the console even when the generator
			// throws.
			System.setOut(stdout);
		}
		return out.toString("UTF-8");
	}

	interface ThrowingRunnable
	{
		void run() throws Exception;
	}

	static Map<String, String> matches(String strRegExp, String strText)
	{
		Map<String, String> found = new TreeMap<>();
		for (Matcher m = Pattern.compile(strRegExp).matcher(strText); m.find();)
			assertNull(found.put(m.group(1), m.group(2)), "twice: " + m.group(1));
		return found;
	}

	@Test
	void javaGeneratorGivesPostPGIAPIsConstants() throws Exception
	{
		String strJava = run(() -> ConstantsGeneratorJava.main(new String[] { API, "PostPGIAPI" }));

		Map<String, String> expected = new TreeMap<>();
		// getFields gives only public fields, read with get(null) as static String constants;
		// these are the names and values the Java generator must reproduce.
		for (Field field : PostPGIAPI.class.getFields())
			expected.put(field.getName(), (String) field.get(null));

		assertTrue(strJava.contains("public class PostPGIAPI\n{"));
		assertEquals(expected, matches("public static final String (\\w+) = \"([^\"]*)\";", strJava));
	}

	@Test
	void cGeneratorDefinesEveryVariable() throws Exception
	{
		String strC = run(() -> ConstantsGeneratorC.main(new String[] { API }));

		Map<String, String> defines = matches("#define PGI_(\\w+)\t\"([^\"]*)\"", strC);
		assertEquals(PostPGIAPI.class.getFields().length, defines.size());
		assertEquals("Ecom_Payment_Card_Number", defines.get("PAYCARDNO"));
		assertTrue(strC.contains("// Merchant\n"));
		// The guard must be an underscore-wrapped number, and the \1 backreference makes the
		// #define repeat the same name that the final #endif names.
		Matcher guard = Pattern.compile("#ifndef (_\\d+_)\n#define \\1\n").matcher(strC);
		assertTrue(guard.find());
		assertTrue(strC.endsWith("#endif // " + guard.group(1) + "\n"));
	}

	@Test
	void withoutArgumentsOnlyTheUsageIsPrinted() throws Exception
	{
		assertTrue(run(() -> ConstantsGeneratorC.main(new String[0])).startsWith("Usage:"));
		String strJava = run(() -> ConstantsGeneratorJava.main(new String[] { API }));
		assertTrue(strJava.startsWith("Usage:"));
		assertFalse(strJava.contains("public class"));
	}
}
