/*
 * Holds one numbered tax entry as raw strings, plus three flags worked out once in the
 * constructor: whether the tax counts, whether type and rate are both empty, and whether the
 * summary amount is zero.
 */
package com.obralia.pgi.op;

/**
 *	TaxInfo is an information element about single order tax element.
 */
public class TaxInfo
{
    public TaxInfo(String in_strType,
                          String in_strRate,
                          String in_strSummary,
                          String in_strCount)
	{
		m_strType       = in_strType;
		m_strRate       = in_strRate;
		m_strSummary    = in_strSummary;

		// m_bCount needs exactly "Yes". m_bIsZero is true for a summary of "0" or "0.00" and false
		// for a blank or non-numeric one.
		m_bCount        = in_strCount.equals("Yes");
		m_bIsEmpty      = (in_strType.length() == 0) && (in_strRate.length() == 0);
		try
		{
    		m_bIsZero       = Double.parseDouble(in_strSummary) == 0;
    	}
    	catch (NumberFormatException ex)
    	{
    		m_bIsZero = false;
    	}
	}

	public String m_strType;
	public String m_strRate;
	public String m_strSummary;

	public boolean m_bCount;
	public boolean m_bIsEmpty;
	public boolean m_bIsZero;
}
