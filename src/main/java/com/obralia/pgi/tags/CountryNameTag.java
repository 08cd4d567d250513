package com.obralia.pgi.tags;

import javax.servlet.jsp.JspTagException;

/**
 * Tag class to display the full name of a specific country.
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
public class CountryNameTag extends BaseCountryTag
{
	protected String getString(String strCode, String strDefValue) throws JspTagException
	{
		// "A2" is a single keyed lookup. "A3" and "NUMBER" first scan the whole table for the
		// 2-letter code. Any other value, compared exactly and case-sensitively, throws at request
		// time.
		if (m_strCode.equals("A2"))
		{
			return m_beanCountry.getCountryName(strCode, strDefValue);
		}
		else if (m_strCode.equals("A3"))
		{
			return m_beanCountry.getCountryNameByA3(strCode, strDefValue);
		}
		else if (m_strCode.equals("NUMBER"))
		{
			return m_beanCountry.getCountryNameByNumber(strCode, strDefValue);
		}
		else
		{
			throw new JspTagException("The 'code' attribute must be one of: 'A2', 'A3' or 'NUMBER'.");
		}
	}
}
