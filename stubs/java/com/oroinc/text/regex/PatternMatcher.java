// Stand-in for the ORO regular expression package com.oroinc.text.regex (not served by any
// registry): matches input against compiled Patterns.
package com.oroinc.text.regex;

public interface PatternMatcher
{
  /**
   * ORO's interface also has contains, matchesPrefix and getMatch, which this stub does not
   * declare.
   */
  boolean matches(String strInput, Pattern pattern);
}
