package com.obralia.util.http.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Defines the valueVar attribute for
 * ParameterSetIterateValuesTag tags.
 */
public class ParameterSetIterateValuesTEI extends TagExtraInfo
{
	/**
	 * One String variable, matching the value ParameterSetIterateValuesTag writes before each
	 * pass.
	 */
	public VariableInfo[] getVariableInfo(TagData tagData)
	{
		// The variable is NESTED for scoping,
		// and can be modified before getting to the START tag.
		// Really, it is a DECLARE.

		return new VariableInfo[]
		{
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
