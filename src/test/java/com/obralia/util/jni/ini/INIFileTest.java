/*
 * Reads a prepared file through INIFile and INISection, then writes and removes keys and sections
 * and compares the file text. Section and key names match without regard to case throughout.
 */
package com.obralia.util.jni.ini;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class INIFileTest
{
	@TempDir
	Path dir;

	@Test
	void readsAsTheProfileFunctionsDo() throws Exception
	{
		Path file = dir.resolve("app.ini");
		// The file mixes a comment line, CRLF and LF endings, blanks around key and '=' and a
		// quoted value whose quotes and outer spaces are dropped.
		Files.writeString(file, "; comment\n[Main]\r\n  Name = \"quoted value\" \r\nCount=42\nMinus=-3\nWord=abc\n\n[Other]\nName=other\n");
		INISection main = new INIFile(file.toString()).getSection("MAIN");

		assertEquals("quoted value", main.getString("name"));
		assertEquals("dflt", main.getString("Missing", "dflt"));
		assertEquals("", main.getString("Missing"));
		assertEquals(42, main.getLong("COUNT"));
		// Minus=-3 and Word=abc both read as 0, not as the default; only an absent key gives 7.
		assertEquals(0, main.getLong("Minus", 7));
		assertEquals(0, main.getLong("Word", 7));
		assertEquals(7, main.getLong("Missing", 7));
		// A file that does not exist reads as empty.
		assertEquals("", new INIFile(dir.resolve("none.ini").toString()).getSection("Main").getString("Name"));
		assertArrayEquals(new String[] { "Main", "Other" }, new INIFile(file.toString()).getSectionNames());
		assertArrayEquals(new String[] { "Name", "Count", "Minus", "Word" }, main.getKeyNames());
	}

	@Test
	void writesAndRemovesKeysAndSections() throws Exception
	{
		// a backslash in the file name is a path separator
		INIFile ini = new INIFile(dir + "\\new.ini");
		INISection first = ini.getSection("First");

		assertTrue(first.writeString("A", "1"));
		assertTrue(first.writeString("B", "2"));
		assertTrue(ini.getSection("Second").writeString("C", "3"));
		// Writing "a" replaces "A" where it stands, and the key takes the new case, as the file
		// text below shows.
		assertTrue(first.writeString("a", "one"));
		assertTrue(first.writeString("D", "4"));
		assertEquals("[First]\na=one\nB=2\nD=4\n[Second]\nC=3\n", Files.readString(dir.resolve("new.ini")));

		assertTrue(first.removeKey("b"));
		assertArrayEquals(new String[] { "a", "D" }, first.getKeyNames());
		assertTrue(ini.removeSection("FIRST"));
		assertArrayEquals(new String[] { "Second" }, ini.getSectionNames());
		assertEquals("3", ini.getSection("Second").getString("C"));
		// A removed section can still be fetched; it just has no keys.
		assertEquals(0, ini.getSection("First").getKeyNames().length);
	}
}
