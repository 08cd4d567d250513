package com.obralia.util.http;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Represents a set of parameters as though it were the query string of a URL.
 * Normally, a parameter's value is a single string.
 * However, a parameter name can be used twice in a query string.
 * For example:
 *
 *     "name=John%20Doe&amp;project=Joe&amp;project=ActiveBlogs"
 *
 * This class contains both a string and integer set of convenience methods
 * to simplify retreiving values.
 */
public class ParameterSet extends HashMap
{
	/**
	 * The default string value to return if the parameter's value cannot be found.
 	 */
	private String m_strDefaultString = "";
	/**
	 * The default integer value to return if the parameter's value cannot be found.
 	 */
	private int m_nDefaultInt = 0;

	/**
	 * Create an empty ParameterSet.
	 */
	public ParameterSet()
	{
	}

	/**
	 * Creates a set of parameters from a URL-style query string.
	 * @param strQueryString the URL-encoded query string
	 * @throws ParseException if any parameters are not URL-decodable or if
	 * 	the string does not use standard delimeters.
	 */
	public ParameterSet(String strQueryString) throws ParseException
	{
		// The query string should be URL-encoded.
		// Parameters are joined by & for readability.

		StringTokenizer pt = new StringTokenizer(strQueryString, "&");
		// Counts pairs parsed so far. ParseException reports this pair index as its offset, not a
		// character position.
		int nIdx = 0;
		// StringTokenizer drops empty tokens, so "a=1&&b=2" and a trailing "&" parse without
		// error.
		while (pt.hasMoreTokens())
		{
			String strTok = pt.nextToken();

			// Find the = in the token, split the token into
			// name/value pairs, then unencode both.

			int nEqIdx = strTok.indexOf('=');
			// A single token without '=' aborts the whole parse, and nothing is returned.
			if (nEqIdx == -1)
			{
				throw new ParseException("No equal sign in query string!", nIdx);
			}
			// Splits at the first '=' only. "a=b=c" gives name "a" and value "b=c"; "=x" gives an
			// empty name.
			String strName = strTok.substring(0, nEqIdx);
			String strValue = strTok.substring(nEqIdx + 1);
			try
			{
				// The one-argument decode uses the platform default encoding and turns '+' into a
				// space.
				strName = URLDecoder.decode(strName);
				strValue = URLDecoder.decode(strValue);
				// Repeated names accumulate in query-string order through addParam instead of
				// replacing each other.
				addParam(strName, strValue);
				nIdx++;
			}
			catch (Exception e)
			{
				// Malformed escapes such as a lone '%' make decode throw; they are reported here
				// with the pair index.
				throw new ParseException("Cannot URL decode in query string!", nIdx);
			}
		}
	}

	/**
	 * Fetches an iterator listing all the parameter's names.
	 * @return an iterator that iterates over the set of parameter names
	 */
	public Iterator getParamNames()
	{
		return keySet().iterator();
	}

	/**
	 * Used to determine the existance of a parameter.
	 * @param strName a non-empty parameter name
	 * @return true if a parameter exists with that name
	 */
	public boolean hasParam(String strName)
	{
		return containsKey(strName);
	}

	/**
	 * Determine if a parameter has a particular value.
	 * If there are multiple values for the parameter, this returns true if any one matches.
	 * @param strName the parameter's name
	 * @param strValue the value to check for
	 * @return true if the parameter has the value specified, false otherwise
	 */
	public boolean hasParam(String strName, String strValue)
	{
		String[] strarVals = getParamValues(strName);
		if (strarVals == null)
			return false;

		for (int i = 0; i < strarVals.length; ++i)
		{
			// Exact, case-sensitive comparison. A match on any value is enough.
			if (strarVals[i].equals(strValue))
				return true;
		}
		return false;
	}
	/**
	 * Fetches all the values of a parameter as an array of strings.
	 * The array will be null if the parameter's values are not found.
	 * @param strName a non-empty parameter name
	 * @return the parameter's values, or null if the parameter does not exist
	 */
	public String[] getParamValues(String strName)
	{
		// Returns the stored array itself. Writing into it changes the set, and
		// ParameterFilterSet.apply relies on this.
		return (String[])get(strName);
	}
	/**
	 * Fetches the parameter's first string value.
	 * @param strName a non-empty parameter name
	 * @param strDefault the value to return if the parameter's values are not found.
	 * @return the parameter's first string value, or strDefault if the
	 * parameter's values are not found
	 */
	public String getParam(String strName, String strDefault)
	{
		// The default is used only when the name is absent. A present but empty value returns "".
		if (hasParam(strName))
		{
			String[] strarParams = (String[])get(strName);
			return strarParams[0];
		}
		return strDefault;
	}
	/**
	 * Fetches the parameter's first string value.
	 * This uses the default string parameter value set with
	 * setDefaultStringParam.
	 * If a default is not set, an empty string "" is returned.
	 *
	 * @param strName a non-empty parameter name
	 * @return the parameter's first string value, or the default set with setDefaultStringParam
	 */
	public String getParam(String strName)
	{
		return getParam(strName, m_strDefaultString);
	}
	/**
	 * Fetches the parameter's first integer value.
	 * @param strName a non-empty parameter name
	 * @param nDefault an int representing a default
	 * @return the parameter's first int value, or nDefault if not present
	 */
	public int getIntParam(String strName, int nDefault)
	{
		if (hasParam(strName))
		{
			String[] strarParams = (String[])get(strName);
			try
			{
				// Only the first value is parsed. Text such as "12abc", "" or a number outside the
				// int range falls back to nDefault.
				return Integer.parseInt(strarParams[0]);
			}
			catch (NumberFormatException e)
			{
				// Ignore malformed input.
			}
		}
		return nDefault;
	}

	/**
	 * Fetches the parameter's first integer value.
	 * This uses the default integer parameter value set with
	 * setDefaultIntParam.
	 * If a default is not set, 0 is returned.
	 *
	 * @param strName a non-empty parameter name
	 * @return the parameter's integer value, or the default set with setDefaultIntParam
	 */
	public int getIntParam(String strName)
	{
		return getIntParam(strName, m_nDefaultInt);
	}

	/**
	 * Set the String default for retrieving values when no
	 * setting found.
	 *
	 * @param strDefault The default string to be returned
	 * if there is no string present.
	 */
	public void setDefaultStringParam(String strDefault)
	{
		m_strDefaultString = strDefault;
	}

	/**
	 * Set the integer default for retrieving values when no
	 * setting found.
	 *
	 * @param nDefault The default value to be returned
	 * if there is no int present.
	 */
	public void setDefaultIntParam(int nDefault)
	{
		m_nDefaultInt = nDefault;
	}

	/**
	 * Creates a string representation of the parameter set
	 * encoded in a typical query string format.
	 * @return a URL-encoded string, using "=" to map names to values.
	 */
	public String toQueryString()
	{
		StringBuffer sb = new StringBuffer();
		// HashMap order, so names do not come out in input order. The values of one name stay
		// together in their stored order.
		Iterator i = getParamNames();
		while (i.hasNext())
		{
			String strName = (String)i.next();
			String[] strarValues = (String[])get(strName);
			for (int j = 0; j < strarValues.length; ++j)
			{
				// The one-argument encode uses the platform default encoding and writes a space as
				// '+'.
				sb.append(URLEncoder.encode(strName));
				sb.append('=');
				sb.append(URLEncoder.encode(strarValues[j]));
				sb.append('&');
			}
		}
		// Drop the trailing '&'.
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Creates a string representation of the parameter set,
	 * with filtering is applied where necessary using the filter set.
	 * @param psetFilters a set of filters whose keys match the parameter names.
	 * @return a URL-encoded string, using "=" to map names to values.
	 */
	public String toQueryString(ParameterFilterSet psetFilters)
	{
		StringBuffer sb = new StringBuffer();
		Iterator i = getParamNames();
		while (i.hasNext())
		{
			String strName = (String)i.next();
			String[] strarValues = (String[])get(strName);
			for (int j = 0; j < strarValues.length; ++j)
			{
				sb.append(URLEncoder.encode(strName));
				sb.append('=');
				// Filtering happens before encoding. For example, "##3##" is written as
				// "%23%233%23%23".
				sb.append(URLEncoder.encode(psetFilters.filter(strName, strarValues[j])));
				sb.append('&');
			}
		}
		// Drop the trailing '&'.
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Sets a parameter value.
	 * If the parameter already exists, this is replaces it.
	 *
	 * @param strName a non-null parameter name
	 * @param strValue a non-null parameter value
	 */
	public void putParam(String strName, String strValue)
	{
		// Always stores a one-element array, discarding any earlier values for the name.
		String[] strarValues = new String[1];
		strarValues[0] = strValue;
		put(strName, strarValues);
	}

	/**
	 * Sets a parameter value.
	 * If the parameter already exists, this is replaces it.
	 *
	 * @param strName a non-null parameter name
	 * @param nValue a non-null parameter value
	 */
	public void putParam(String strName, int nValue)
	{
		// Stored as text, so getIntParam parses it back. For example, -5 is stored as "-5".
		String strValue = Integer.toString(nValue);
		String[] strarValues = new String[1];
		strarValues[0] = strValue;
		put(strName, strarValues);
	}

	/**
	 * Sets a parameter value if and only if it is not null.
	 * If the parameter already exists, this is replaces it.
	 *
	 * @param strName a non-null parameter name
	 * @param strValue an optionally-null parameter value
	 */
	public void putParamNotNull(String strName, String strValue)
	{
		// A null value leaves any existing entry in place rather than removing it.
		if (strValue != null)
		{
			String[] strarValues = new String[1];
			strarValues[0] = strValue;
			put(strName, strarValues);
		}
	}

	/**
	 * Adds a parameter with a particular value.
	 * If the parameter already exists, this adds another value.
	 *
	 * @param strName a non-empty parameter name
	 * @param strValue the parameter's value, can be null
	 */
	public void addParam(String strName, String strValue)
	{
		// Note that there can be multiple values.
		// These are stored as an array.
		if (containsKey(strName))
		{
			// Grows by copying, so an array fetched earlier from getParamValues does not see the
			// added value.
			String[] strarOldValues = (String[])get(strName);
			String[] strarValues = new String[strarOldValues.length + 1];
			System.arraycopy(strarOldValues, 0,
			strarValues, 0, strarOldValues.length);
			strarValues[strarOldValues.length] = strValue;
			put(strName, strarValues);
		}
		else
		{
			// The first value for a name starts a one-element array.
			putParam(strName, strValue);
		}
	}

	/**
	 * Removes a parameter.
	 * The parameter may have more than one value.
	 *
	 * @param strName a non-empty parameter name
	 */
	public void removeParam(String strName)
	{
		remove(strName);
	}
}
