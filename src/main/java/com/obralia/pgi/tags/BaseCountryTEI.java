package com.obralia.pgi.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;

/**
 * Extra Tag Information on Base Country tags.
 *
 */
public class BaseCountryTEI extends TagExtraInfo
{
	public boolean isValid(TagData tagData)
	{
		// Checked at translation time. A conflict between the body and value or param can only be
		// seen at request time, in doEndTag.
		Object obValue = tagData.getAttribute("value");
		Object obParam = tagData.getAttribute("param");

		// The following attributes are not allowed to be set at the same time
		if (obValue != null && obParam != null)
		{
			return false;
		}
		return true;
	}
}
