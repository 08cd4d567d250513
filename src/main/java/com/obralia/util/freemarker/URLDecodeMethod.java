package com.obralia.util.freemarker;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.net.URLDecoder;
import java.util.List;

public class URLDecodeMethod implements TemplateMethodModel 
{

	/**
   * Execute
   *
   * @return      template model
   * @param  args  an arguments list sent to the method (the string to decode).
   * @throws  freemarker.template.TemplateModelException  if encountered.
   */
	public TemplateModel exec(List args) throws TemplateModelException
  {
    // Exactly one argument; none or two fail the call.
    if ( args.size() != 1 )
      throw new TemplateModelException(
        "URLDecodeMethod: Invalid number of arguments: " + args.size() +
        ", it should be 1!");

    String strURL = (String) args.get(0);
    
    try
    {
      // Uses the platform default encoding and turns '+' into a space; a malformed escape such as
      // a lone '%' throws, and the input is then returned as given.
      strURL = URLDecoder.decode(strURL);
    }
    catch (Exception e)
    {
      // Keep the undecoded string
    }
    
    return new SimpleScalar(strURL);
  }
  
  /**
   * Always false.
   */
	public boolean isEmpty() throws TemplateModelException
  {
    return false;
  }
}
