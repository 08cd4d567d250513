/*
 * Collects one bar's label and value, which nested BarLabelTag and BarValueTag bodies set, and
 * hands them to the enclosing BarGraphTag when this tag ends.
 */
package com.obralia.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class AddBarTag extends BodyTagSupport 
{

	public void setLabel(String strLabel)
	{
		m_strLabel = strLabel;
	}
	
	public void setValue(double dValue)
	{
		m_dValue = dValue;
	}

	
	public int doEndTag() throws JspException
	{
		BarGraphTag parent = (BarGraphTag) TagSupport.findAncestorWithClass(this, BarGraphTag.class);
		if (parent == null)
		{
			throw new JspTagException("AddBarTag should be used only inside BarGraphTag!");
		}

		// Child tags finish before this tag does, so both fields now hold whatever BarLabelTag and
		// BarValueTag set; null and -1.0 mean unset.
		if (m_strLabel == null)
		{
			throw new JspTagException("Label not set! Use BarLabelTag to set the label.");
		}

		if (m_dValue == -1.0)
		{
			throw new JspTagException("Value not set! Use BarValueTag to set the value.");
		}

		parent.addBar(m_strLabel, m_dValue);

		return Tag.EVAL_PAGE;
	}
	
	
	/**
	 * Restores the unset markers that doEndTag checks.
	 */
	public void release()
	{
		m_strLabel = null;
		m_dValue = -1.0;
	}
	


	private String m_strLabel = null;
	private double m_dValue = -1.0;
}
