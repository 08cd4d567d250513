package com.obralia.pgi.tags;

import javax.servlet.jsp.JspTagException;

/**
 * Tag class to display the 2-letter ISO country code of a specific country.
 * It gets its content from the 'CountryBean'. The bean is specified in a JSP
 * through the 'bean' attribute. Which country code is used as input is
 * specified through the 'code' attribute. The code itself can be stored in
 * the 'value' attribute, in a request parameter with the name specified in
 * the 'param' attribute, or in the tag's body.
 * Optionally, a default value can be specified in the 'default' attribute.
 * This value will then be used as the return value of the tag if the
 * requested country code is not found.
 *
 */
public class CountryA2Tag extends BaseCountryTag
{
	protected String getString(String strCode, String strDefValue) throws JspTagException
	{
		// The match is exact and case-sensitive. Only "A3" and "NUMBER" are accepted, and any
		// other m_strCode throws at request time, so the 'code' attribute has to be set.
		if (m_strCode.equals("A3"))
		{
			return m_beanCountry.getCountryA2ByA3(strCode, strDefValue);
		}
		else if (m_strCode.equals("NUMBER"))
		{
			return m_beanCountry.getCountryA2ByNumber(strCode, strDefValue);
		}
		else
		{
			throw new JspTagException("The 'code' attribute must be either 'A3' or 'NUMBER'.");
		}
	}
}
