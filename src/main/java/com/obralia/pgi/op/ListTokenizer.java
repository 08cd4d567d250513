/*
 * Splits a string on a literal separator of any length and returns empty tokens between adjacent
 * separators, which StringTokenizer does not. A single cursor, m_nPos, is shared by countTokens,
 * which only reads it, and nextToken, which moves it past each separator. A null list behaves as
 * an empty one and yields no tokens.
 */
package com.obralia.pgi.op;

import java.util.NoSuchElementException;

public class ListTokenizer
{
	public ListTokenizer(String strList, String strSeparator)
	{
		this(strList, strSeparator, false);
	}
	
	public ListTokenizer(String strList, String strSeparator, boolean fStripOffTrailingSeparator)
	{
		m_strSeparator = strSeparator;
		m_lenSeparator = m_strSeparator.length();
		
		if (strList == null)
		{
			m_strList = "";
			m_lenList = 0;
		}
		else if (fStripOffTrailingSeparator && strList.endsWith(strSeparator))
		{
			m_lenList = strList.length() - m_lenSeparator;
			m_strList = strList.substring(0, m_lenList);
		}
		else
		{
			m_lenList = strList.length();
			m_strList = strList;
		}
	}
	
	public int countTokens()
	{
		// Counting starts at the current cursor, so calling it after some nextToken calls gives
		// the number of tokens left. A leading separator counts an empty first token: ",a" gives
		// 2.
		if (m_nPos >= m_lenList)
			return 0;
		
		int i = 0;
		int nPos = m_nPos;
		
		do {
			i += 1;
			nPos = m_strList.indexOf(m_strSeparator, nPos);
			if (nPos == -1)
				break;
			
			nPos += m_lenSeparator;
		} while (nPos < m_lenList);	// a trailing separator ends the list, as in nextToken
		
		return i;
	}
	
	public boolean hasMoreTokens()
	{
		return m_nPos < m_lenList;
	}

	public String nextToken() throws NoSuchElementException
	{
		if (m_nPos >= m_lenList)
			throw new NoSuchElementException();

		String strToken;
		int nPos = m_strList.indexOf(m_strSeparator, m_nPos);
		if (nPos == -1)
		{
			strToken = m_strList.substring(m_nPos);
			m_nPos = m_lenList;
		}
		else
		{
			strToken = m_strList.substring(m_nPos, nPos);
			// Skipping the whole separator length keeps multi-character separators out of the next
			// token.
			m_nPos = nPos + m_lenSeparator;
		}
		
		return strToken;		
	}
	
	private String m_strList;
	private int m_lenList;
	private String m_strSeparator;
	private int m_lenSeparator;
	
	private int m_nPos = 0;
}
