package com.obralia.util.http.tags;

import com.obralia.util.http.ParameterSet;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Iterates over a set of parameters, and value parameters
 * in a ParameterSet. It iterates over both names
 * and values at the same time!  You might define it then as
 * follows:
 &lt;code&gt;&lt;pre&gt;
	&lt;psiter id="query" nameVar="paramName" valueVar="paramValue"&gt;
		&lt;BR&gt;&amp;lt;name&amp;gt;: &lt;subst value="paramName"/&gt;
		&lt;BR&gt;&amp;lt;value&amp;gt;: &lt;subst value="paramValue"/&gt;
	&lt;/psiter&gt;
 * &lt;/pre&gt;&lt;/code&gt;
 * The above prints a BR with the parameter name and the first value
 * for each parameter found in the ParameterSet.
 *
 * ParameterSets are immutable, so you don't need to worry about
 * how to loop if you want to modify values.  However, you must
 * be careful that you can only iterate over one ParameterSet at
 * a time.
 */
public class ParameterSetIterateTag extends BodyTagSupport
{
	/**
	 * Sets the name for the variable that should
	 * hold the parameter's names.
	 * @param strNameVar a valid Java identifier.
	 */
	public void setNameVar(String strNameVar)
	{
		m_strNameVar = strNameVar;
	}

	/**
	 * Sets the name for the variable that should
	 * hold the parameter's values.
	 * @param strValueVar a valid Java identifier.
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
		m_pset = (ParameterSet)obj;

		// Note again, we don't clear out the existing entry.
		// This ensures that we don't kill nested parampsiters.

		m_iterName = m_pset.keySet().iterator();

		// Set the first name and value in the page context.

		if (!m_iterName.hasNext())
			return SKIP_BODY;

		String strName = (String)m_iterName.next();
		// Only the first value is exposed. The set's default string applies if the name has
		// vanished.
		String strValue = m_pset.getParam(strName);
		// Page scope overwrites any page attribute of the same name until release removes it.
		pageContext.setAttribute(m_strNameVar,  strName,  PageContext.PAGE_SCOPE);
		pageContext.setAttribute(m_strValueVar, strValue, PageContext.PAGE_SCOPE);
		// Buffered body output is collected across all iterations and written once in doEndTag.
		return EVAL_BODY_BUFFERED;
	}


	public int doAfterBody() throws JspException
	{
		// The body repeats while names remain. The last name stops the loop.
		if (!m_iterName.hasNext())
			return SKIP_BODY;

		String strName = (String)m_iterName.next();
		String strValue = m_pset.getParam(strName);
		pageContext.setAttribute(m_strNameVar,  strName,  PageContext.PAGE_SCOPE);
		pageContext.setAttribute(m_strValueVar, strValue, PageContext.PAGE_SCOPE);
		return EVAL_BODY_BUFFERED;
	}


	public int doEndTag() throws JspException
	{
		try
		{
			// bodyContent is null when the body was skipped, for example when the set is empty.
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
		// Removes the loop variables so they do not outlive the handler.
		pageContext.removeAttribute(m_strNameVar);
		pageContext.removeAttribute(m_strValueVar);
		m_strNameVar = null;
		m_strValueVar = null;
		m_iterName = null;
		m_pset = null;
	}

	private String m_strNameVar = null;
	private String m_strValueVar = null;
	private Iterator m_iterName = null;
	private ParameterSet m_pset = null;
}
