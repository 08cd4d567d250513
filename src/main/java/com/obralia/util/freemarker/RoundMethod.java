package com.obralia.util.freemarker;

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
    // Uses the default locale's separators; with grouping on, 1234.5 formats as "1,234.50" where
    // the locale uses comma and dot.
    m_fmtNumber.setGroupingUsed(true);
  }

	/**
   * Execute
   *
   * @return      template model
   * @param  args  an arguments list sent to the method (number of decimals optional).
   * @throws  freemarker.template.TemplateModelException  if encountered.
   */
	public TemplateModel exec(List args) throws TemplateModelException
  {
    int nDecimals = 2;
    
    switch (args.size())
    {
      case 1:
        // Only the string, use 2 decimals (default).
        break;
        
      case 2:
        // Number of decimal places
        String strDecimals = (String) args.get(1);
        // A non-integer second argument fails the call, unlike a non-numeric first argument, which
        // is returned unchanged.
        try
        {
          nDecimals = Integer.parseInt(strDecimals);
        } catch (NumberFormatException e)
        {
          throw new TemplateModelException("RoundMethod: Invalid number of decimals: " + strDecimals);
        }
        break;
      default:
        throw new TemplateModelException("RoundMethod: Invalid number of arguments: " + args.size() +
                                         ", it should be 1 or 2!");
    }

    String strNumber = (String) args.get(0);
    
    // Null or empty input gives an empty string.
    if ( (strNumber != null) && (strNumber.length() != 0) )
    {
      try
      {
        double dblNumber = Double.parseDouble(strNumber);
        // Minimum and maximum are set equal on every call, so exactly nDecimals digits appear and
        // nothing carries over from an earlier call.
        m_fmtNumber.setMinimumFractionDigits(nDecimals);
        m_fmtNumber.setMaximumFractionDigits(nDecimals);
        
        strNumber = m_fmtNumber.format(dblNumber);
      }
      catch (NumberFormatException e)
      {
        // Not a number, keep the original string
      }
    }
    else
    {
      strNumber = "";
    }

    return new SimpleScalar(strNumber);
  }
  
  /**
   * Always false.
   */
	public boolean isEmpty() throws TemplateModelException
  {
    return false;
  }
  
  private NumberFormat  m_fmtNumber = NumberFormat.getInstance();
}
