package com.obralia.util.http.tags;

import com.obralia.util.http.ParameterSet;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Iterates over a parameter's values.
 * You might define it as follows:
 *
 *	&lt;psvalues id="query" name="project" valueVar="paramValue"&gt;
 *		&lt;subst value="paramValue" &gt;&lt;/subst&gt;
 *	&lt;/psvalues&gt;
 *
 * This iterates over all the values of the named parameter
 * in the ParameterSet stored under the tag's id.
 */
public class ParameterSetIterateValuesTag extends BodyTagSupport
{
	/**
	 * Sets the name a single parameter to iterate over.
	 * If the parameter has only one value, then only that value
	 * is written to the valueVar.
	 * If the parameter has no values, then no output is written
	 * and the tag body is skipped.
	 * @param strName a non-null parameter name
	 */
	public void setName(String strName)
	{
		m_strName = strName;
	}

	/**
	 * Sets the name to store the parameter's value.
	 * This variable is written into the current pageContext
	 * before each iteration of the JSP.
	 */
	public void setValueVar(String strValueVar)
	{
		m_strValueVar = strValueVar;
	}

	public int doStartTag() throws JspException
	{
		Object obj = pageContext.getAttribute(getId());
		if (obj == null)
			throw new JspTagException("Parameter Set does not exist: " + getId());
		if (!(obj instanceof ParameterSet))
			throw new JspTagException("Not a Parameter Set: " + getId());
		ParameterSet pset = (ParameterSet)obj;

		// Initialize array of values.

		m_strarValues = pset.getParamValues(m_strName);
		// An absent name gives null. Both null and an empty array skip the body.
		if (m_strarValues == null || m_strarValues.length == 0)
			return SKIP_BODY;

		// Set the first value in the page context.

		m_idx = 0;
		// m_idx always points at the value currently exposed to the body.
		String strValue = m_strarValues[m_idx];
		pageContext.setAttribute(m_strValueVar, strValue, PageContext.PAGE_SCOPE);

		return EVAL_BODY_BUFFERED;
	}

	public int doAfterBody() throws JspException
	{
		// Index past last value.

		m_idx++;
		// Increment first, then check. With 3 values the body runs for indices 0, 1 and 2.
		if(m_idx >= m_strarValues.length)
			return SKIP_BODY;

		// Set the next value in the page context.

		String strValue = m_strarValues[m_idx];
		// Page scope, so the variable replaces any page attribute of the same name until release.
		pageContext.setAttribute(m_strValueVar, strValue, PageContext.PAGE_SCOPE);

		return EVAL_BODY_BUFFERED;
	}

	public int doEndTag() throws JspException
	{
		try
		{
			// bodyContent is null when doStartTag skipped the body.
			if (bodyContent != null)
			{
				// We got some body.  Write it to the parent.

				bodyContent.writeOut(bodyContent.getEnclosingWriter());
			}
		}
		catch (IOException e)
		{
			throw new JspTagException("IO Error: " + e.getMessage());
		}

		return EVAL_PAGE;
	}

	public void release()
	{
		super.release();
		// Removes the loop variable so it does not outlive the handler.
		pageContext.removeAttribute(m_strValueVar);

		m_strName = null;
		m_strValueVar = null;
		m_strarValues = null;
		m_idx = 0;
	}

	private String m_strName = null;
	private String m_strValueVar = null;
	private String[] m_strarValues;
	private int m_idx = 0;
}
