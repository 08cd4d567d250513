package com.obralia.util.http;

/**
 * A CCParameterFilter replaces characters in the string
 * except for the first X number and last Y number.
 * A typical use of this would be to filter credit card:
 *
 *	CCParameterFilter m_filterCardNumber =
 *	new CCParameterFilter('x', 0, 8);
 */
public class CCParameterFilter implements ParameterFilter
{
	/**
	 * The no-argument form keeps the field defaults: 'x', with the first 4 and last 4 characters
	 * left unchanged.
	 */
	public CCParameterFilter()
	{
	}

	public CCParameterFilter(char cReplace, int nStart, int nEnd)
	{
		m_cReplace = cReplace;
		m_nStart = nStart;
		m_nEnd = nEnd;
	}

	public String filter(String strOriginal)
	{
		StringBuffer sbFiltered = new StringBuffer(strOriginal);
		int nLength = strOriginal.length();
		// Replaces indices m_nStart up to length - m_nEnd. With the defaults, a 16-character value
		// keeps 4 + 4 characters and 8 become 'x'. If the value is no longer than start + end, it
		// comes back unchanged.
		for (int i = m_nStart; i < nLength - m_nEnd; ++i)
		{
			sbFiltered.setCharAt(i, m_cReplace);
		}
		return sbFiltered.toString();
	}

	/**
	 * The replacement character.
	 */
	private char m_cReplace = 'x';
	/**
	 * The start index to begin replacing characters.
	 */
	private int m_nStart = 4;
	/**
	 * The number of characters at the end that should not be changed.
	 */
	private int m_nEnd = 4;
}
