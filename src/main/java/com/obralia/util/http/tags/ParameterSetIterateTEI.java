package com.obralia.util.http.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Defines the nameVar and valueVar attributes for
 * ParameterSetIterateTags.
 */
public class ParameterSetIterateTEI extends TagExtraInfo
{
	/**
	 * Both variables are typed String to match what ParameterSetIterateTag writes. NESTED limits
	 * their visibility to the tag body.
	 */
	public VariableInfo[] getVariableInfo(TagData tagData)
	{
		// The name/value variables are the NESTED for scoping,
		// and can be modified before getting to the START tag.
		// Really, they are DECLARE.

		return new VariableInfo[]
		{
			new VariableInfo
			(
				tagData.getAttributeString("nameVar"),
				"java.lang.String",
				true, // as an object
				VariableInfo.NESTED
			),
			new VariableInfo
			(
				tagData.getAttributeString("valueVar"),
				"java.lang.String",
				true, // as an object
				VariableInfo.NESTED
			)
		};
	}
}
