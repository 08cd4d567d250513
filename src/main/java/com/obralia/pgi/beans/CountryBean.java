package com.obralia.pgi.beans;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * This JavaBean provides access to a country database and is used by the country tags.
 *
 */
public class CountryBean
{
	/**
	 * Constructs a new CountryBean.
	 *
	 * @param prop the country properties.
	 *             The key should be a 2-letter ISO country code.
	 *             The value should be the English name of the country.
	 */
	public CountryBean (Properties prop)
	{
		// The bean reads the given Properties directly and keeps no copy, so later changes to prop
		// show up in every lookup. Keys follow one layout: "XX" maps to the country name, "XX.3"
		// to the 3-letter code and "XX.n" to the numeric code, where XX is the 2-letter code.
		super();
		m_prop = prop;
	}


	/**
	 * Returns the full name of a specific country.
	 * If the country code is not found, an empty String is returned.
	 *
	 * @param a2Code the country's 2-letter ISO code
	 *
	 * @return the country's full name
	 */
	public String getCountryName(String a2Code)
	{
		return getCountryName(a2Code, "");
	}
	/**
	 * Returns the full name of a specific country.
	 * If the country code is not found, the given default String is returned.
	 *
	 * @param a2Code the country's 2-letter ISO code
	 * @param defValue default return value
	 *
	 * @return the country's full name
	 */
	public String getCountryName(String a2Code, String defValue)
	{
		// Exact, case-sensitive key lookup. A 2-letter code with no entry yields defValue.
		return m_prop.getProperty(a2Code, defValue);
	}
	/**
	 * Returns the full name of a specific country.
	 * If the country code is not found, an empty String is returned.
	 *
	 * @param a3Code the country's 3-letter ISO code
	 *
	 * @return the country's full name
	 */
	public String getCountryNameByA3(String a3Code)
	{
		return getCountryNameByA3(a3Code, "");
	}
	/**
	 * Returns the full name of a specific country.
	 * If the country code is not found, the given default String is returned.
	 *
	 * @param a3Code the country's 3-letter ISO code
	 * @param defValue default return value
	 *
	 * @return the country's full name
	 */
	public String getCountryNameByA3(String a3Code, String defValue)
	{
		// Two steps: a linear scan turns the 3-letter code into the 2-letter code, and a direct
		// lookup then gives the name. defValue is passed only to the second step.
		return getCountryName(getCountryA2ByA3(a3Code), defValue);
	}
	/**
	 * Returns the full name of a specific country.
	 * If the country code is not found, an empty String is returned.
	 *
	 * @param number the country's 3-digit ISO code
	 *
	 * @return the country's full name
	 */
	public String getCountryNameByNumber(String number)
	{
		return getCountryNameByNumber(number, "");
	}
	/**
	 * Returns the full name of a specific country.
	 * If the country code is not found, the given default String is returned.
	 *
	 * @param number the country's 3-digit ISO code
	 * @param defValue default return value
	 *
	 * @return the country's full name
	 */
	public String getCountryNameByNumber(String number, String defValue)
	{
		return getCountryName(getCountryA2ByNumber(number), defValue);
	}

	/**
	 * Returns the 3-letter ISO code of a specific country.
	 * If the country code is not found, an empty String is returned.
	 *
	 * @param a2Code the country's 2-letter ISO code
	 *
	 * @return the country's 3-letter ISO code
	 */
	public String getCountryA3(String a2Code)
	{
		return getCountryA3(a2Code, "");
	}
	/**
	 * Returns the 3-letter ISO code of a specific country.
	 * If the country code is not found, the given default String is returned.
	 *
	 * @param a2Code the country's 2-letter ISO code
	 * @param defValue default return value
	 *
	 * @return the country's 3-letter ISO code
	 */
	public String getCountryA3(String a2Code, String defValue)
	{
		// The 3-letter code is stored under the 2-letter code plus the ".3" suffix, for example
		// "FR.3".
		return m_prop.getProperty(a2Code + ".3", defValue);
	}
	/**
	 * Returns the 3-letter ISO code of a specific country.
	 * If the country code is not found, an empty String is returned.
	 *
	 * @param number the country's 3-digit ISO code
	 *
	 * @return the country's 3-letter ISO code
	 */
	public String getCountryA3ByNumber(String number)
	{
		return getCountryA3ByNumber(number, "");
	}
	/**
	 * Returns the 3-letter ISO code of a specific country.
	 * If the country code is not found, the given default String is returned.
	 *
	 * @param number the country's 3-digit ISO code
	 * @param defValue default return value
	 *
	 * @return the country's 3-letter ISO code
	 */
	public String getCountryA3ByNumber(String number, String defValue)
	{
		// Same two-step chain as the name lookups: a scan by number, then a keyed lookup of the
		// ".3" entry.
		return getCountryA3(getCountryA2ByNumber(number), defValue);
	}

	/**
	 * Returns the 3-digit ISO code of a specific country.
	 * If the country code is not found, an empty String is returned.
	 *
	 * @param a2Code the country's 2-letter ISO code
	 *
	 * @return the country's 3-digit ISO code
	 */
	public String getCountryNumber(String a2Code)
	{
		return getCountryNumber(a2Code, "");
	}
	/**
	 * Returns the 3-digit ISO code of a specific country.
	 * If the country code is not found, the given default String is returned.
	 *
	 * @param a2Code the country's 2-letter ISO code
	 * @param defValue default return value
	 *
	 * @return the country's 3-digit ISO code
	 */
	public String getCountryNumber(String a2Code, String defValue)
	{
		// The numeric code is stored under the 2-letter code plus ".n", for example "FR.n".
		return m_prop.getProperty(a2Code + ".n", defValue);
	}
	/**
	 * Returns the 3-digit ISO code of a specific country.
	 * If the country code is not found, an empty String is returned.
	 *
	 * @param a3Code the country's 3-letter ISO code
	 *
	 * @return the country's 3-digit ISO code
	 */
	public String getCountryNumberByA3(String a3Code)
	{
		return getCountryNumberByA3(a3Code, "");
	}
	/**
	 * Returns the 3-digit ISO code of a specific country.
	 * If the country code is not found, the given default String is returned.
	 *
	 * @param a3Code the country's 3-letter ISO code
	 * @param defValue default return value
	 *
	 * @return the country's 3-digit ISO code
	 */
	public String getCountryNumberByA3(String a3Code, String defValue)
	{
		return getCountryNumber(getCountryA2ByA3(a3Code), defValue);
	}

	/**
	 * Returns a 2-letter ISO code of a specific country.
	 * If the country code is not found, an empty String is returned.
	 *
	 * @param a3Code the country's 3-letter ISO code
	 *
	 * @return the country's 2-letter ISO code
	 */
	public String getCountryA2ByA3(String a3Code)
	{
		return getCountryA2ByA3(a3Code, "");
	}
	/**
	 * Returns a 2-letter ISO code of a specific country.
	 * If the country code is not found, the given default String is returned.
	 *
	 * @param a3Code the country's 3-letter ISO code
	 * @param defValue default return value
	 *
	 * @return the country's 2-letter ISO code
	 */
	public String getCountryA2ByA3(String a3Code, String defValue)
	{
		// 3-letter codes are values, not keys, so every entry must be scanned. If two entries
		// share one 3-letter value, the Hashtable iteration order decides which one wins, and that
		// order is unspecified.
		Set set = m_prop.keySet();
		Iterator it = set.iterator();
		String key;
		String val;
		while (it.hasNext())
		{
			key = (String)(it.next());
			val = m_prop.getProperty(key);

			// The suffix check limits the match to 3-letter entries, so a name or numeric value
			// equal to a3Code is never matched. A null a3Code never equals anything and falls
			// through to defValue.
			if (key.endsWith(".3") && val.equals(a3Code))
			{
				// The key "FR.3" yields "FR". This relies on the 2-letter part being exactly two
				// characters.
				return key.substring(0, 2);
			}
		}
		return defValue;
	}
	/**
	 * Returns a 2-letter ISO code of a specific country.
	 * If the country code is not found, an empty String is returned.
	 *
	 * @param number the country's 3-digit (numeric) ISO code
	 *
	 * @return the country's 2-letter ISO code
	 */
	public String getCountryA2ByNumber(String number)
	{
		return getCountryA2ByNumber(number, "");
	}
	/**
	 * Returns a 2-letter ISO code of a specific country.
	 * If the country code is not found, the given default String is returned.
	 *
	 * @param number the country's 3-digit (numeric) ISO code
	 * @param defValue default return value
	 *
	 * @return the country's 2-letter ISO code
	 */
	public String getCountryA2ByNumber(String number, String defValue)
	{
		// Same linear scan as the 3-letter reverse lookup, this time over the ".n" entries.
		Set set = m_prop.keySet();
		Iterator it = set.iterator();
		String key;
		String val;
		while (it.hasNext())
		{
			key = (String)(it.next());
			val = m_prop.getProperty(key);

			// Numbers are compared as strings, so "040" and "40" do not match and leading zeros
			// must agree with the stored value.
			if (key.endsWith(".n") && val.equals(number))
			{
				// The key "FR.n" yields "FR".
				return key.substring(0, 2);
			}
		}
		return defValue;
	}


	// The key is a 2-letter ISO country code.
	// The value is the English name of the country.
	private Properties m_prop;
};
