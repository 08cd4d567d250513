package com.obralia.pgi.tags;

import javax.servlet.jsp.tagext.TagData;

/**
 * Extra Tag Information on CountryA3 tags.
 *
 */
public class CountryA3TEI extends BaseCountryTEI
{
	public boolean isValid(TagData tagData)
	{
		if (!super.isValid(tagData))
		{
			return false;
		}

		// If the 'code' attribute is defined, it is either 'A2' or 'NUMBER'
		Object obOneSource = tagData.getAttribute("code");
		// Only literal values are checked. A request-time expression or an absent attribute passes
		// here, and getString rejects anything else later.
		if (obOneSource != null && obOneSource != TagData.REQUEST_TIME_VALUE)
		{
			String strValue = tagData.getAttributeString("code");
			if (!strValue.equals("A2") && !strValue.equals("NUMBER"))
			{
				return false;
			}
		}
		return true;
	}
}
