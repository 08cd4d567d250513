package com.obralia.pgi.tags;

/**
 * Tag class to display the 3-letter code of a specific currency.
 * It gets its content from the 'CurrencyBean'. The bean is specified in a JSP
 * through the 'bean' attribute. The currency symbol used as input can be
 * stored in the 'value' attribute, in a request parameter with the name
 * specified in the 'param' attribute, or in the tag's body.
 * Optionally, a default value can be specified in the 'default' attribute.
 * This value will then be used as the return value of the tag if the
 * requested currency symbol is not found.
 *
 */
public class CurrencyCodeTag extends BaseCurrencyTag
{
	protected String getString(String strCode, String strDefValue)
	{
		// The input is a symbol, found by a linear reverse scan. When several codes share that
		// symbol, the one returned is unspecified.
		return m_beanCurr.getCode(strCode, strDefValue);
	}
}
