/*
 * Takes its trimmed body text as the label of the AddBarTag that directly encloses it; any other
 * parent or a missing body raises a JspTagException.
 */
package com.obralia.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class BarLabelTag extends BodyTagSupport
{
	public int doEndTag() throws JspException
	{
		Tag parent = getParent();
		if (parent instanceof AddBarTag)
		{
			AddBarTag barTag = (AddBarTag) parent;
			BodyContent bc = getBodyContent();
			if (bc == null)
			{
				throw new JspTagException("Provide a body!");
			}
			String strValue = bc.getString();
			if (strValue == null)
			{
				throw new JspTagException("Provide a body!");
			}
			// Trimming drops the whitespace and line breaks that the JSP layout leaves around the
			// body text.
			strValue = strValue.trim();
			barTag.setLabel(strValue);
		}
		else
		{
			throw new JspTagException("BarLabelTag should be used only directly inside AddBarTag!");
		}
		return Tag.EVAL_PAGE;
	}
}
