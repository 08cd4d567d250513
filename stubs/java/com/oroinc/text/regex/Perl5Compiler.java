// Stand-in for the ORO regular expression package com.oroinc.text.regex (not served by any
// registry): hands the expression on to org.apache.oro.text.regex.Perl5Compiler.
package com.oroinc.text.regex;

public class Perl5Compiler implements PatternCompiler
{
  public Pattern compile(String strPattern) throws MalformedPatternException
  {
    try
    {
      return new Pattern(m_compiler.compile(strPattern));
    }
    catch (org.apache.oro.text.regex.MalformedPatternException ex)
    {
      // Only the message is kept; the Apache ORO exception is not attached as the cause.
      throw new MalformedPatternException(ex.getMessage());
    }
  }

  private org.apache.oro.text.regex.Perl5Compiler m_compiler =
    new org.apache.oro.text.regex.Perl5Compiler();
}
