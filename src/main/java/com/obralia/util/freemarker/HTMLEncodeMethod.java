package com.obralia.util.freemarker;

import com.obralia.util.HTMLEncoder;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * Template method that HTML-encodes its single argument with HTMLEncoder.encode; any other
 * argument count fails the call.
 */
public class HTMLEncodeMethod implements TemplateMethodModel 
{

	/**
   * Execute
   *
   * @return      template model
   * @param  args  an arguments list sent to the method (the string to encode).
   * @throws  freemarker.template.TemplateModelException  if encountered.
   */
	public TemplateModel exec(List args) throws TemplateModelException
  {
    if ( args.size() != 1 )
      throw new TemplateModelException(
        "HTMLEncodeMethod: Invalid number of arguments: " + args.size() +
        ", it should be 1!");

    String strValue = (String) args.get(0);
    
    // A null argument yields an empty string rather than reaching the encoder.
    if ( strValue == null )
      return new SimpleScalar("");

    return new SimpleScalar(HTMLEncoder.encode(strValue));
  }
  
  /**
   * Always false.
   */
	public boolean isEmpty() throws TemplateModelException
  {
    return false;
  }
}
