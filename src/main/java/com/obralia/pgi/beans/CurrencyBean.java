package com.obralia.pgi.beans;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * This JavaBean provides access to a currency database and is used by the currency tags.
 *
 */
public class CurrencyBean
{
	/**
	 * Constructs a new CurrencyBean.
	 *
	 * @param prop the currency properties.
	 *             The key should be a 3-letter ISO currency code.
	 *             The value should be the currency symbol of the currency.
	 */
	public CurrencyBean (Properties prop)
	{
		// Codes map to symbols. getName and getNameBySymbol also use a symbol as a key, so the
		// same Properties must hold symbol-to-name entries for those lookups to find anything.
		super();
		m_prop = prop;
	}


	/**
	 * Checks if the specified List contains a particular currency code.
	 *
	 * @param currCode the 3-letter ISO code of the currency
	 *
	 * @return true, if the currency is contained in the List; false, otherwise
	 */
	public boolean hasCode(String currCode)
	{
		// Tests keys only, with an exact, case-sensitive match.
		return m_prop.containsKey(currCode);
	}
	/**
	 * Checks if the specified List contains a particular currency symbol.
	 *
	 * @param currSymbol the currency symbol of the currency
	 *
	 * @return true, if the currency is contained in the List; false, otherwise
	 */
	public boolean hasSymbol(String currSymbol)
	{
		// containsValue walks every entry, so the cost grows with the table size.
		return m_prop.containsValue(currSymbol);
	}
	/**
	 * Returns the currency symbol of a specific currency.
	 * If the currency code is not found, an empty String is returned.
	 *
	 * @param currCode the currency's 3-letter ISO code
	 *
	 * @return the currency's symbol
	 */
	public String getSymbol(String currCode)
	{
		return getSymbol(currCode, "");
	}
	/**
	 * Returns the currency symbol of a specific currency.
	 * If the currency code is not found, the given default String is returned.
	 *
	 * @param currCode the currency's 3-letter ISO code
	 * @param defValue default return value
	 *
	 * @return the currency's symbol
	 */
	public String getSymbol(String currCode, String defValue)
	{
		return m_prop.getProperty(currCode, defValue);
	}

	/**
	 * Returns the full name of a specific currency.
	 * If the currency code is not found, an empty String is returned.
	 *
	 * @param currCode the currency's 3-letter ISO code
	 *
	 * @return the currency's full name
	 */
	public String getName(String currCode)
	{
		return getName(currCode, "");
	}
	/**
	 * Returns the full name of a specific currency.
	 * If the currency code is not found, the given default String is returned.
	 *
	 * @param currCode the currency's 3-letter ISO code
	 * @param defValue default return value
	 *
	 * @return the currency's full name
	 */
	public String getName(String currCode, String defValue)
	{
		// Two lookups: the code gives the symbol, and the symbol is then used as a key to get the
		// name. defValue applies only to the second lookup.
		String currSymbol = getSymbol(currCode);
		return m_prop.getProperty(currSymbol, defValue);
	}
	/**
	 * Returns the full name of a specific currency.
	 * If the currency symbol is not found, an empty String is returned.
	 *
	 * @param currSymbol the currency's symbol
	 *
	 * @return the currency's full name
	 */
	public String getNameBySymbol(String currSymbol)
	{
		return getNameBySymbol(currSymbol, "");
	}
	/**
	 * Returns the full name of a specific currency.
	 * If the currency symbol is not found, the given default String is returned.
	 *
	 * @param currSymbol the currency's symbol
	 * @param defValue default return value
	 *
	 * @return the currency's full name
	 */
	public String getNameBySymbol(String currSymbol, String defValue)
	{
		return m_prop.getProperty(currSymbol, defValue);
	}

	/**
	 * Returns the 3-letter ISO code of a specific currency.
	 * If the currency code is not found, an empty String is returned.
	 *
	 * @param currSymbol the currency's symbol
	 *
	 * @return the currency's 3-letter ISO code
	 */
	public String getCode(String currSymbol)
	{
		return getCode(currSymbol, "");
	}
	/**
	 * Returns the 3-letter ISO code of a specific currency.
	 * If the currency code is not found, the given default String is returned.
	 *
	 * @param currSymbol the currency's symbol
	 * @param defValue default return value
	 *
	 * @return the currency's 3-letter ISO code
	 */
	public String getCode(String currSymbol, String defValue)
	{
		String currCode;
		// Reverse lookup by linear scan. When several codes share one symbol, the first match in
		// Hashtable iteration order is returned, and that order is unspecified.
		Set set = m_prop.keySet();
		Iterator it = set.iterator();
		while (it.hasNext())
		{
			currCode = (String)(it.next());
			if (m_prop.getProperty(currCode).equals(currSymbol))
			{
				return currCode;
			}
		}
		return defValue;
	}


	// The key is a 3-letter ISO currency code.
	// The value is the currency symbol of the currency.
	private Properties m_prop;
};
