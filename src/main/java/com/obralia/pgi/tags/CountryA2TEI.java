package com.obralia.pgi.tags;

import javax.servlet.jsp.tagext.TagData;

/**
 * Extra Tag Information on CountryA2 tags.
 *
 */
public class CountryA2TEI extends BaseCountryTEI
{
	public boolean isValid(TagData tagData)
	{
		if (!super.isValid(tagData))
		{
			return false;
		}

		// If the 'code' attribute is defined, it is either 'A3' or 'NUMBER'
		Object obOneSource = tagData.getAttribute("code");
		// Only literal values are checked. A request-time expression or an absent attribute passes
		// here, and getString rejects unsupported values at request time.
		if (obOneSource != null && obOneSource != TagData.REQUEST_TIME_VALUE)
		{
			String strValue = tagData.getAttributeString("code");
			if (!strValue.equals("A3") && !strValue.equals("NUMBER"))
			{
				return false;
			}
		}
		return true;
	}
}
