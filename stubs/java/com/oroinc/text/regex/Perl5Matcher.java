// Stand-in for the ORO regular expression package com.oroinc.text.regex (not served by any
// registry): hands the match on to org.apache.oro.text.regex.Perl5Matcher, which matches the
// whole input.
package com.oroinc.text.regex;

public class Perl5Matcher implements PatternMatcher
{
  public boolean matches(String strInput, Pattern pattern)
  {
    return m_matcher.matches(strInput, pattern.m_pattern);
  }

  private org.apache.oro.text.regex.Perl5Matcher m_matcher =
    new org.apache.oro.text.regex.Perl5Matcher();
}
