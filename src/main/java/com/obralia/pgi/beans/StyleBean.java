package com.obralia.pgi.beans;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This JavaBean holds information about PGI styles.
 *
 */
public class StyleBean
{
	/**
	 * Constructs a new StyleBean.
	 */
	public StyleBean()
	{
		// The field initialisers supply a complete default style, so every getter works before
		// setStyle is called.
		super();
		// Nothing to do
	}

	/**
	 * Sets the style information.
	 *
	 * @param strStyle style information (font, colors) as a String
	 */
	public void setStyle(String strStyle)
	{
		// Format: the font comes first, then up to MAX_COLORS colors, all separated by commas.
		// StringTokenizer skips empty fields, so in "Arial,,FF0000" FF0000 becomes color 1. Tokens
		// are not trimmed.
		StringTokenizer st = new StringTokenizer(strStyle, ",");

		if (st.hasMoreTokens())
		{
			m_strFont = st.nextToken();
		}
		// Colors that are not supplied keep their previous values, and tokens past MAX_COLORS are
		// ignored.
		for (int i = 0; i < MAX_COLORS && st.hasMoreTokens(); i++)
		{
			m_strarColor[i] = st.nextToken();
		}

		// Append the fallback font, if one is known
		if (g_hashFallbackFonts.containsKey(m_strFont))
		{
			// "Verdana,FFFFFF" gives the font "Verdana,Geneva". The lookup is exact and
			// case-sensitive. A font string that already contains a comma is not a key, so a
			// fallback is never appended twice.
			m_strFont += "," + g_hashFallbackFonts.get(m_strFont);
		}
	}

	/**
	 * Returns the style font.
	 * Usually, this String contains additional fonts (fall-back fonts).
	 *
	 * @return the font
	 */
	public String getFont()
	{
		return m_strFont;
	}
	/**
	 * Returns a particular color value.
	 *
	 * @param nIndex index of the requested color value (1...MAX_COLORS)
	 *
	 * @return the color (as a hex String), or an empty String for an invalid index
	 */
	public String getColor(int nIndex)
	{
		// The index is 1-based, so 1 maps to slot 0 and MAX_COLORS maps to the last slot.
		if (nIndex > 0 && nIndex <= MAX_COLORS)
		{
			return m_strarColor[nIndex - 1];
		}
		return "";
	}

	/**
	 * Returns color value 1.
	 *
	 * @return the color
	 */
	public String getColor1()
	{
		return m_strarColor[0];
	}
	/**
	 * Returns color value 2.
	 *
	 * @return the color
	 */
	public String getColor2()
	{
		return m_strarColor[1];
	}
	/**
	 * Returns color value 3.
	 *
	 * @return the color
	 */
	public String getColor3()
	{
		return m_strarColor[2];
	}
	/**
	 * Returns color value 4.
	 *
	 * @return the color
	 */
	public String getColor4()
	{
		return m_strarColor[3];
	}
	/**
	 * Returns color value 5.
	 *
	 * @return the color
	 */
	public String getColor5()
	{
		return m_strarColor[4];
	}
	/**
	 * Returns color value 6.
	 *
	 * @return the color
	 */
	public String getColor6()
	{
		return m_strarColor[5];
	}
	/**
	 * Returns color value 7.
	 *
	 * @return the color
	 */
	public String getColor7()
	{
		return m_strarColor[6];
	}
	/**
	 * Returns color value 8.
	 *
	 * @return the color
	 */
	public String getColor8()
	{
		return m_strarColor[7];
	}
	/**
	 * Returns color value 9.
	 *
	 * @return the color
	 */
	public String getColor9()
	{
		return m_strarColor[8];
	}
	/**
	 * Returns color value 10.
	 *
	 * @return the color
	 */
	public String getColor10()
	{
		return m_strarColor[9];
	}
	/**
	 * Returns color value 11.
	 *
	 * @return the color
	 */
	public String getColor11()
	{
		return m_strarColor[10];
	}
	/**
	 * Returns color value 12.
	 *
	 * @return the color
	 */
	public String getColor12()
	{
		return m_strarColor[11];
	}
	/**
	 * Returns color value 13.
	 *
	 * @return the color
	 */
	public String getColor13()
	{
		return m_strarColor[12];
	}
	/**
	 * Returns color value 14.
	 *
	 * @return the color
	 */
	public String getColor14()
	{
		return m_strarColor[13];
	}
	/**
	 * Returns color value 15.
	 *
	 * @return the color
	 */
	public String getColor15()
	{
		return m_strarColor[14];
	}
	/**
	 * Returns color value 16.
	 *
	 * @return the color
	 */
	public String getColor16()
	{
		return m_strarColor[15];
	}


	private String   m_strFont    =  "Arial,Helvetica";
	private String[] m_strarColor = {"FFFFFF", "E1F0FF", "000000", "FF0000", 
									 "0000FF", "CC9999", "CC0000", "000000", 
									 "6666CC", "000000", "FFFFFF", "FFFFFF", 
									 "000000", "000000", "000000", "FFFFFF" };

	/**
	 * Must equal the length of m_strarColor, because setStyle and getColor index the array up to
	 * this bound.
	 */
	public static final  int     MAX_COLORS      = 16;

	// Mapping of preferred fonts to fallback fonts
	private static Hashtable g_hashFallbackFonts = new Hashtable();


	// Entries in the fallback fonts map
	static  {
		// Each preferred font has exactly one fallback, and only the first font of the style
		// string is looked up.
		g_hashFallbackFonts.put("Arial",           "Helvetica");
		g_hashFallbackFonts.put("Courier New",     "Courier");
		g_hashFallbackFonts.put("Comic Sans MS",   "Helvetica");
		g_hashFallbackFonts.put("Georgia",         "Times");
		g_hashFallbackFonts.put("Helvetica",       "Arial");
		g_hashFallbackFonts.put("Tahoma",          "Helvetica");
		g_hashFallbackFonts.put("Times New Roman", "Times");
		g_hashFallbackFonts.put("Verdana",         "Geneva");
	}
}
