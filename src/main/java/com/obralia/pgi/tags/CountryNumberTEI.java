package com.obralia.pgi.tags;

import javax.servlet.jsp.tagext.TagData;

/**
 * Extra Tag Information on CountryNumber tags.
 *
 */
public class CountryNumberTEI extends BaseCountryTEI
{
	public boolean isValid(TagData tagData)
	{
		if (!super.isValid(tagData))
		{
			return false;
		}

		// If the 'code' attribute is defined, it is either 'A2' or 'A3'
		Object obOneSource = tagData.getAttribute("code");
		// Only literal values are checked. Request-time expressions and an absent attribute pass
		// here and are rejected later by getString if unsupported.
		if (obOneSource != null && obOneSource != TagData.REQUEST_TIME_VALUE)
		{
			String strValue = tagData.getAttributeString("code");
			if (!strValue.equals("A2") && !strValue.equals("A3"))
			{
				return false;
			}
		}
		return true;
	}
}
