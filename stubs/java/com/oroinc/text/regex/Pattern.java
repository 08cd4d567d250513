// Stand-in for the ORO regular expression package com.oroinc.text.regex (not served by any
// registry): a compiled Perl5 pattern, handed on to org.apache.oro.text.regex (oro:oro).
package com.oroinc.text.regex;

public class Pattern
{
  /**
   * ORO's Pattern is an interface; in this stub it is a class wrapping an Apache ORO pattern.
   */
  Pattern(org.apache.oro.text.regex.Pattern pattern)
  {
    m_pattern = pattern;
  }

  final org.apache.oro.text.regex.Pattern m_pattern;
}
