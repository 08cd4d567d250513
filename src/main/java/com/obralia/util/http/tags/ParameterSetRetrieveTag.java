package com.obralia.util.http.tags;

import com.obralia.util.http.ParameterSet;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Retrieves a value from a ParameterSet stored in the page context
 * under the tag's id, and writes it to the page:
 *
 *	&lt;psget id="query" name="project" default="n/a"/&gt;
 */
public class ParameterSetRetrieveTag extends TagSupport
{
	/**
	 * Sets the name a single parameter to retrieve.
	 * If the parameter has more than one value, only the first
	 * one is written.
	 * @param strName a non-null parameter name
	 */
	public void setName(String strName)
	{
		m_strName = strName;
	}

	/**
	 * Sets a default value in case the parameter is not found.
	 * @param strDefault what to write instead if the parameter
	 * 	is not found
	 */
	public void setDefault(String strDefault)
	{
		m_strDefault = strDefault;
	}

	public int doStartTag() throws JspException
	{
		Object obj = pageContext.getAttribute(getId());
		if (obj == null)
			throw new JspTagException("Parameter Set does not exist: " + getId());
		if (!(obj instanceof ParameterSet))
			throw new JspTagException("Not a Parameter Set: " + getId());
		ParameterSet pset = (ParameterSet)obj;

		JspWriter writer = pageContext.getOut();
		try
		{
			// Only the parameter's value passes through escapeHtml. m_strDefault is printed as
			// given.
			if (pset.hasParam(m_strName))
				writer.print(escapeHtml(pset.getParam(m_strName, m_strDefault)));
			else
				writer.print(m_strDefault);
		}
		catch (IOException e)
		{
			throw new JspTagException("IOException: " + e);
		}

		// This tag has no body to evaluate; it only writes output.
		return SKIP_BODY;
	}


 	public void release()
	{
		super.release();
		m_strName = null;
		// Resets to the field's initial "", so a reused handler with no default attribute prints
		// nothing.
		m_strDefault = "";
	}

	/**
	 * Escapes in a single pass, so "&lt;" in the input becomes "&amp;lt;" with no
	 * double-processing. For example, "a<b" becomes "a&lt;b". A null input is returned as null,
	 * which JspWriter prints as "null".
	 */
	private static String escapeHtml(String str)
	{
		if (str == null)
			return str;
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); ++i)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String m_strName = null;
	private String m_strDefault = "";
}
