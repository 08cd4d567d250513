package com.obralia.pgi.tags;

import javax.servlet.jsp.tagext.TagData;

/**
 * Extra Tag Information on CurrencyName tags.
 *
 */
public class CurrencyNameTEI extends BaseCurrencyTEI
{
	public boolean isValid(TagData tagData)
	{
		if (!super.isValid(tagData))
		{
			return false;
		}

		// If the 'code' attribute is defined, it is either 'CODE' or 'SYMBOL'
		Object obOneSource = tagData.getAttribute("code");
		// Only literal values are checked. Request-time expressions and an absent attribute pass,
		// and getString throws for anything other than CODE or SYMBOL.
		if (obOneSource != null && obOneSource != TagData.REQUEST_TIME_VALUE)
		{
			String strValue = tagData.getAttributeString("code");
			if (!strValue.equals("CODE") && !strValue.equals("SYMBOL"))
			{
				return false;
			}
		}
		return true;
	}
}
