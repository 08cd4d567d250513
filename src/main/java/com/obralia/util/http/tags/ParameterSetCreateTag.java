package com.obralia.util.http.tags;

import com.obralia.util.http.ParameterSet;

import java.text.ParseException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Creates a ParameterSet.
 * It can be created from query string-like values.
 * You might define it like thus:
 *
 *	&lt;parameterset:create id="affiliate"&gt;
 *		userid=demo&amp;cmp=yyy&amp;kwd=zzz&amp;
 *	&lt;/parameterset:create&gt;
 *
 * ParameterSets live in the page context, so they are
 * more or less immutable.
 */
public class ParameterSetCreateTag extends BodyTagSupport
{
	/**
	 * Sets a URL-style query string.
	 * @param strValue a query-string like set of parameters and values.
	 */
	public void setValue(String strValue)
	{
		// The value attribute and a tag body are mutually exclusive; doAfterBody enforces this.
		m_strValue = strValue;
	}

	public int doAfterBody() throws JspException
	{
		// If there is a body, use that as the value.
		if (bodyContent != null)
		{
			// Runs only when the body was evaluated. A value set by the attribute plus a body is
			// rejected.
			if (m_strValue != null)
				throw new JspTagException("Do not specify both the 'value' " +
				"attribute and a tag body.");
			// Trimming keeps the JSP indentation and newlines out of the first name and the last
			// value.
			m_strValue = bodyContent.getString().trim();
		}

		return SKIP_BODY;
	}

	/**
	 * Creates the ParameterSet based on the value.
	 */
	public int doEndTag() throws JspException
	{
		// Ensure a value was specified.
		if (m_strValue == null)
			throw new JspTagException("No value was set!");

		ParameterSet pset;
		try
		{
			pset = new ParameterSet(m_strValue);
		}
		catch (ParseException e)
		{
			// The message carries the ParseException, including the index of the failing pair.
			throw new JspTagException("Invalid value: " + e);
		}
		// Stored in page scope under the tag's id. The other tags find it by this same id.
		pageContext.setAttribute(getId(), pset);
		// The container reuses the handler for the next use of the tag without calling release().
		m_strValue = null;

		return EVAL_PAGE;
	}

	public void release()
	{
		super.release();
		// Called only when the handler is let go; doEndTag clears the value between uses.
		m_strValue = null;
	}

	private String m_strValue = null;
}
