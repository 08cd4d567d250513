package com.obralia.pgi.tags;

import javax.servlet.jsp.tagext.TagData;

/**
 * Extra Tag Information on CountryName tags.
 *
 */
public class CountryNameTEI extends BaseCountryTEI
{
	public boolean isValid(TagData tagData)
	{
		if (!super.isValid(tagData))
		{
			return false;
		}

		// If the 'code' attribute is defined, it is either 'A2', 'A3' or 'NUMBER'
		Object obOneSource = tagData.getAttribute("code");
		// Only literal values are checked. Request-time expressions and an absent attribute pass
		// here and are checked in getString.
		if (obOneSource != null && obOneSource != TagData.REQUEST_TIME_VALUE)
		{
			String strValue = tagData.getAttributeString("code");
			if (!strValue.equals("A2") && !strValue.equals("A3") && !strValue.equals("NUMBER"))
			{
				return false;
			}
		}
		return true;
	}
}
