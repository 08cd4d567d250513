package com.obralia.pgi.tags;

import com.obralia.pgi.beans.CurrencyBean;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base class for all currency information tag classes.
 *
 */
public abstract class BaseCurrencyTag extends BodyTagSupport
{
	/**
	 * Constructs a new BaseCurrencyTag.
	 * This is an abstract class to be used by real currency tag implementations.
	 */
	public BaseCurrencyTag()
	{
		super();
	 // Nothing to do
	}

	/**
	 * Sets the name of the CurrencyBean.
	 *
	 * @param strBeanName name of the CurrencyBean as String
	 */
	public void setBean(String strBeanName)
	{
		m_strBeanName = strBeanName;
	}

	/**
	 * Sets the currency code (depending on the 'code' attribute).
	 *
	 * @param strValue currency code as String
	 */
	public void setValue(String strValue)
	{
		m_strValue = strValue;
	}

	/**
	 * Sets the name of the parameter containing the currency code.
	 *
	 * @param strParam parameter name as String
	 */
	public void setParam(String strParam)
	{
		m_strParam = strParam;
	}

	/**
	 * Sets the default return value.
	 *
	 * @param strDefault default return value as String
	 */
	public void setDefault(String strDefault)
	{
		m_strDefault = strDefault;
	}


	public int doStartTag() throws JspException
	{
		// findAttribute searches the page, request, session and application scopes in order, and
		// the first hit is used.
		Object beanObj = pageContext.findAttribute(m_strBeanName);

		if (beanObj == null)
		{
			throw new JspTagException("Currency Bean does not exist: " + m_strBeanName);
		}
		if (!(beanObj instanceof CurrencyBean))
		{
			throw new JspTagException("Not a Currency Bean: " + m_strBeanName);
		}
		m_beanCurr = (CurrencyBean)beanObj;

		// The body is buffered so that doEndTag can use it as the input value.
		return EVAL_BODY_BUFFERED;
	}

	public int doEndTag() throws JspException
	{
		String strBody  = "";
		String strValue = "";
		String strOut   = "";

		BodyContent bodyContent = getBodyContent();
		if (bodyContent != null)
		{
			strBody = bodyContent.getString();
			if (strBody != null)
			{
				strBody = strBody.trim();
			}
			else
			{
				strBody = "";
			}
		}

		// The input comes from param first, then value, then the trimmed body. A body of only
		// whitespace counts as empty.
		if (m_strParam != null)
		{
			strValue = pageContext.getRequest().getParameter(m_strParam);
			// A missing parameter throws. An empty one is passed on as "".
			if (strValue == null)
			{
				throw new JspTagException("Parameter does not exist: " + m_strParam);
			}
			if (strBody.length() > 0)
			{
				throw new JspTagException("Do not specify both the 'param' attribute and a body!");
			}
		}
		else if (m_strValue != null)
		{
			strValue = m_strValue;
			if (strBody.length() > 0)
			{
				throw new JspTagException("Do not specify both the 'value' attribute and a body!");
			}
		}
		else
		{
			strValue = strBody;
		}

		// m_strDefault starts as null, so by default an unmatched input echoes back, escaped and
		// wrapped in guillemets ("XYZ" becomes «XYZ»). A 'default' attribute replaces that text
		// verbatim.
		if (m_strDefault == null)
		{
			strOut = (strValue.length() == 0) ? "" : "\u00AB" + escapeHtml(strValue) + "\u00BB";
		}
		else
		{
			strOut = m_strDefault;
		}

		JspWriter out = pageContext.getOut();
		try
		{
			out.print(getString(strValue, strOut));
		}
		catch (IOException ie)
		{
			throw new JspTagException("IO Exception: " + ie.getMessage());
		}
		return EVAL_PAGE;
	}

	/**
	 * Resets to the field initialisers. Unlike the country tag, the default returns to null, which
	 * restores the echo behaviour.
	 */
	public void release()
	{
		m_strBeanName = null;
		m_strValue    = null;
		m_strParam    = null;
		m_strDefault  = null;

		m_beanCurr    = null;
	}


	protected abstract String getString(final String strCode, final String strDefValue) throws JspTagException;


	private static String escapeHtml(String str)
	{
		// "a&b" becomes "a&amp;b". The buffer grows when entities lengthen the text.
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '&':  sb.append("&amp;");  break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&#39;");  break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}


	private   String m_strBeanName  = null;
	private   String m_strValue     = null;
	private   String m_strParam     = null;
	private   String m_strDefault   = null;

	protected CurrencyBean m_beanCurr    = null;
}
