package com.obralia.pgi.tags;

/**
 * Tag class to display the currency symbol of a specific currency.
 * It gets its content from the 'CurrencyBean'. The bean is specified in a JSP
 * through the 'bean' attribute. Which currency code it taken as input is
 * specified by the 'value' attribute, in a request parameter with the name
 * specified in the 'param' attribute, or in the tag's body.
 * Optionally, a default value can be specified in the 'default' attribute.
 * This value will then be used as the return value of the tag if the
 * requested currency symbol is not found.
 *
 */
public class CurrencySymbolTag extends BaseCurrencyTag
{
	protected String getString(String strCode, String strDefValue)
	{
		// Direct keyed lookup of the symbol. An unknown code yields strDefValue, which is either
		// the default attribute or the echoed input.
		return m_beanCurr.getSymbol(strCode, strDefValue);
	}
}
