/*
 * Formats a numeric string for FreeMarker templates with a fixed number of decimal places and
 * grouping separators, using the default locale's number format. A template passes the number and,
 * optionally, a decimal count, and both arrive as strings.
 */
package com.obralia.pgi.op;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.text.NumberFormat;
import java.util.List;

public class RoundMethod implements TemplateMethodModel
{
    public RoundMethod()
    {
    	m_fmtNumber.setGroupingUsed(true);
    }

    /**
     * With one argument the count is 2, so "1234.5" becomes "1,234.50" where the default locale
     * groups with commas. A value that is not a number is returned unchanged instead of raising an
     * error, and a null or empty value yields an empty string.
     */
    public TemplateModel exec(List arguments)
        throws TemplateModelException
    {
        // Arguments are the number and optionally the number of decimals (default 2)
		int count = 2;
        switch (arguments.size())
        {
        case 1:						// just the number
                break;
        case 2:						// number + decimals
				String sCount = (String)arguments.get(1);
				try
				{
					count = Integer.parseInt(sCount);
				}
				catch (NumberFormatException ex)
				{
					throw new TemplateModelException("RoundMethod: Invalid number of decimals: " + sCount);
				}
                break;
        default:
				throw new TemplateModelException("RoundMethod: Invalid number of arguments: " +
												arguments.size() + ", it should be 1 or 2!");
        }

		// If the result is empty, then return empty string
		String result = (String)arguments.get(0);
        if (result == null || result.length() == 0)
			return new SimpleScalar("");

		// Try to format the string, but do not fail if formatting doesn't work
		try
		{
    		double value = Double.parseDouble(result);
			// Both limits are set on every call because one formatter serves all calls, so a count
			// left from an earlier call must not carry over.
			m_fmtNumber.setMinimumFractionDigits(count);
			m_fmtNumber.setMaximumFractionDigits(count);
    		result = m_fmtNumber.format(value);
		}
        catch (NumberFormatException ex) { }

		// Return the result
        return new SimpleScalar(result);
    }

    public boolean isEmpty() throws TemplateModelException { return false; }

    //---------------------------------------------------------------

    private NumberFormat m_fmtNumber = NumberFormat.getInstance();
}
