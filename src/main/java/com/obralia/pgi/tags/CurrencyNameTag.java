package com.obralia.pgi.tags;

import javax.servlet.jsp.JspTagException;

/**
 * Tag class to display the full name of a specific currency.
 * It gets its content from the 'CurrencyBean'. The bean is specified in a JSP
 * through the 'bean' attribute. Whether the input is a currency code or a
 * currency symbol is specified through the 'code' attribute. The input itself
 * can be stored in the 'value' attribute, in a request parameter with the name
 * specified in the 'param' attribute, or in the tag's body.
 * Optionally, a default value can be specified in the 'default' attribute.
 * This value will then be used as the return value of the tag if the
 * requested currency is not found.
 *
 */
public class CurrencyNameTag extends BaseCurrencyTag
{
	public CurrencyNameTag()
	{
		super();
	 // Nothing to do
	}


	public void setCode(String strCode)
	{
		// The base currency tag has no 'code' attribute, so this tag keeps its own field.
		m_strCode = strCode;
	}


	protected String getString(String strCode, String strDefValue) throws JspTagException
	{
		// The comparison is exact and case-sensitive. "CODE" goes through the symbol to reach the
		// name, "SYMBOL" looks the name up directly, and anything else throws at request time.
		if (m_strCode.equals("CODE"))
		{
			return m_beanCurr.getName(strCode, strDefValue);
		}
		else if (m_strCode.equals("SYMBOL"))
		{
			return m_beanCurr.getNameBySymbol(strCode, strDefValue);
		}
		else
		{
			throw new JspTagException("The \'code\' attribute should be either \'CODE\' or \'SYMBOL\'. It is: " + m_strCode);
		}
	}

	public void release()
	{
		super.release();
		// Called after super.release so that the base fields are cleared too, and a reused
		// instance gets the "CODE" default back.
		m_strCode = "CODE";
	}


	private String m_strCode = "CODE";
}
