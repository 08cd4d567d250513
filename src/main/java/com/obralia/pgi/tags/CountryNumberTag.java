package com.obralia.pgi.tags;

import javax.servlet.jsp.JspTagException;

/**
 * Tag class to display the numeric ISO country code of a specific country.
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
public class CountryNumberTag extends BaseCountryTag
{
	protected String getString(String strCode, String strDefValue) throws JspTagException
	{
		// "A2" reads the ".n" entry directly, while "A3" scans for the 2-letter code first. Any
		// other value, compared exactly and case-sensitively, throws at request time.
		if (m_strCode.equals("A2"))
		{
			return m_beanCountry.getCountryNumber(strCode, strDefValue);
		}
		else if (m_strCode.equals("A3"))
		{
			return m_beanCountry.getCountryNumberByA3(strCode, strDefValue);
		}
		else
		{
			throw new JspTagException("The 'code' attribute must be either 'A2' or 'A3'.");
		}
	}
}
