// Stand-in for the ORO regular expression package com.oroinc.text.regex (not served by any
// registry): thrown for an expression that does not compile.
package com.oroinc.text.regex;

public class MalformedPatternException extends Exception
{
  public MalformedPatternException(String strMessage)
  {
    super(strMessage);
  }
}
