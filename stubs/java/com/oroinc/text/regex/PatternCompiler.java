// Stand-in for the ORO regular expression package com.oroinc.text.regex (not served by any
// registry): compiles expressions into Patterns.
package com.oroinc.text.regex;

public interface PatternCompiler
{
  /**
   * ORO's interface also has compile overloads taking option flags or a char array.
   */
  Pattern compile(String strPattern) throws MalformedPatternException;
}
