/*
 * Renders the collected bars as HTML table rows. doStartTag creates a fresh bar list, each nested
 * AddBarTag calls addBar while the body runs, and doEndTag writes one row per bar. With scale
 * "AUTO", each bar is a nested table cell sized as a percentage of the largest value. Otherwise
 * each bar is an image whose pixel width is the value times the numeric scale.
 */
package com.obralia.util.jsp.tags;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class BarGraphTag extends BodyTagSupport
{
	private class Bar
	{
		public String m_strLabel;
		public double m_dValue;
		/**
		 * Filled only in auto mode.
		 */
		public int m_nPercent;
		
		public Bar(String strLabel, double dValue)
		{
			m_strLabel = strLabel;
			m_dValue = dValue;
			m_nPercent = 0;
		}
	}
	
	public void setLabel(String strLabel)
	{
		m_strLabel = strLabel;
	}


	public void setY(String strY)
	{
		m_strY = strY;
	}


	public void setScale(String strScale)
	{
		m_strScale = strScale;
	}

	
	public void setClass(String strClass)
	{
		m_strClass = strClass;
	}
	
	
	public void setImage(String strImage)
	{
		m_strImage = strImage;
	}

	
	public void addBar(String strLabel, double dValue)
	{
		m_vectBars.add(new Bar(strLabel, dValue));
	}


	public int doStartTag() throws JspException
	{
		// A new list for each use means only bars added during this body are drawn.
		m_vectBars = new Vector<Bar>();
		return BodyTag.EVAL_BODY_BUFFERED;
	}


	public int doEndTag() throws JspException
	{
		// Only the exact string "AUTO" selects percentages; any other scale must parse as a float.
		generateTable(m_strScale.equals("AUTO"));

		return Tag.EVAL_PAGE;
	}


	private void generateTable(boolean boolAutoScale) throws JspException
	{
		float fScale = 1.0F;
	
		if (boolAutoScale)
		{
			calculatePercents();
		}
		else
		{
			fScale = getScale();
		}

		try
		{
			JspWriter jspOut = pageContext.getOut();
			Bar bar;

			int nBars = m_vectBars.size();
			for (int i = 0; i < nBars; i++)
			{
				bar = (Bar) m_vectBars.get(i);
				
				// CSS classes come from the class attribute (default "bg") plus the suffixes l, v,
				// b and a for the label, value, bar cell and auto table.
				jspOut.println("<tr class=\"" + m_strClass + "\">");
				
				jspOut.print("<td class=\"" + m_strClass + "l\">");
				jspOut.print(bar.m_strLabel);
				jspOut.println("</td>");
				
				jspOut.print("<td class=\"" + m_strClass + "v\">");
				// The value is truncated for display, so 12.9 shows as 12.
				jspOut.print((long) bar.m_dValue);
				jspOut.println("</td>");
				
				jspOut.print("<td class=\"" + m_strClass + "b\">");
				
				if (boolAutoScale)
				{
					jspOut.print("<table class=\"" + m_strClass + "a\" width=\"100%\">");
					jspOut.print("<tr class=\"" + m_strClass + "a\">");
					// A bar that rounds to 0% gets an empty cell instead of a sized one.
					if (bar.m_nPercent > 0)
					{
						jspOut.print("<td class=\"" + m_strClass + "a\"" + " width=\"" + bar.m_nPercent + "%\">&nbsp;</td>");
					}
					else
					{
						jspOut.print("<td></td>");
					}
					jspOut.print("<td>&nbsp;</td></tr></table>");
				}
				else
				{
					// Example: value 40 with scale "2.5" gives an image 100 pixels wide and 20
					// high.
					jspOut.print("<img class=\"" + m_strClass + "\" src=\"" + m_strImage + "\""
									+ " height=\"20\" width=\"" + ((long) (bar.m_dValue * fScale)) + "\">"
									);
				}
				
				jspOut.println("</td>");
				
				jspOut.println("</tr>");
			}
		}
		catch (IOException ex)
		{
			throw new JspTagException("IOException: " + ex);
		}
	}


	/**
	 * Makes two passes: it finds the largest value, then sets each bar's percent relative to it,
	 * rounded. Example: values 30 and 120 give 25 and 100.
	 */
	private void calculatePercents()
	{
		int nBars, i;
		double dMaxValue;
		Bar bar;

		dMaxValue = 0.0;
		nBars = m_vectBars.size();

		// Get max value
		for (i = 0; i < nBars; i++)
		{
			dMaxValue = Math.max(((Bar)m_vectBars.get(i)).m_dValue, dMaxValue);
		}

		// Set percentages
		for (i = 0; i < nBars; i++)
		{
			bar = (Bar)m_vectBars.get(i);
			bar.m_nPercent = Math.round((float)(bar.m_dValue  * 100.0D / dMaxValue));
		}
	}


	private float getScale()
	{
		return Float.parseFloat(m_strScale);
	}


	public void release()
	{
		m_strLabel = null;
		m_strY = null;
		m_strScale = null;
		m_strClass = "bg";
		m_strImage = "";
		m_vectBars = null;
	}


	private String m_strLabel = null;
	private String m_strY = null;
	private String m_strScale = null;
	private String m_strClass = "bg";
	private String m_strImage = "";
	private Vector m_vectBars = null;
}
