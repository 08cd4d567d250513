package com.obralia.pgi.tags;

import com.obralia.pgi.beans.CountryBean;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base class for all country information tag classes.
 *
 */
public abstract class BaseCountryTag extends BodyTagSupport
{
	/**
	 * Constructs a new BaseCountryTag.
	 * This is an abstract class to be used by real country tag implementations.
	 */
	public BaseCountryTag()
	{
		super();
		// Nothing to do
	}


	/**
	 * Sets the name of the CountryBean.
	 *
	 * @param strBeanName name of the CountryBean as String
	 */
	public void setBean(String strBeanName)
	{
		m_strBeanName = strBeanName;
	}

	/**
	 * Sets the format of the country code to be used.
	 *
	 * @param strCode format of the country code as String
	 */
	public void setCode(String strCode)
	{
		m_strCode = strCode;
	}

	/**
	 * Sets the country code (depending on the 'code' attribute).
	 *
	 * @param strValue country code as String
	 */
	public void setValue(String strValue)
	{
		m_strValue = strValue;
	}

	/**
	 * Sets the name of the parameter containing the country code.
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
		// findAttribute searches the page, request, session and application scopes in that order,
		// and the first hit is used.
		Object beanObj = pageContext.findAttribute(m_strBeanName);

		if (beanObj == null)
		{
			throw new JspTagException("Country Bean does not exist: " + m_strBeanName);
		}
		if (!(beanObj instanceof CountryBean))
		{
			throw new JspTagException("Not a Country Bean: " + m_strBeanName);
		}
		m_beanCountry = (CountryBean)beanObj;

		// The body is buffered so that doEndTag can read it as the input code instead of writing
		// it to the page.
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

		// The input comes from param first, then value, then the body. Because the body is
		// trimmed, a body of only whitespace counts as empty and may sit beside either attribute.
		if (m_strParam != null)
		{
			strValue = pageContext.getRequest().getParameter(m_strParam);
			// A missing parameter is an error. A parameter that is present but empty is passed on
			// as "".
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

		// A null default makes an unmatched input echo back, escaped and wrapped in guillemets:
		// "ZZ" becomes «ZZ», and empty input prints nothing. Since m_strDefault starts as "", this
		// happens only if the default is set to null.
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
			// The lookup result or default is printed exactly as returned.
			out.print(getString(strValue, strOut));
		}
		catch (IOException ie)
		{
			throw new JspTagException("IO Exception: " + ie.getMessage());
		}
		return EVAL_PAGE;
	}

	/**
	 * Restores the field initialisers, so a reused instance starts from the same state as a new
	 * one.
	 */
	public void release()
	{
		m_strBeanName = null;
		m_strCode     = "A2";
		m_strValue    = null;
		m_strParam    = null;
		m_strDefault  = "";

		m_beanCountry = null;
	}


	protected abstract String getString(final String strCode, final String strDefValue) throws JspTagException;


	private static String escapeHtml(String str)
	{
		// "a<b" becomes "a&lt;b". The buffer grows past its initial capacity when entities
		// lengthen the text.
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
	protected String m_strCode      = "A2";
	private   String m_strValue     = null;
	private   String m_strParam     = null;
	private   String m_strDefault   = "";

	protected CountryBean m_beanCountry = null;
}
