/*
 * Escapes strings for JavaScript literals by copying each character and replacing backslash, both
 * quotes, newline, carriage return and tab with their backslash escapes.
 */
package com.obralia.util;

/**
 * Escapes strings so that they can be written inside a JavaScript string literal.
 */
public class JavaScriptEncoder
{

  /**
   * Escapes the backslash, both quotes and the line break characters, so that the string can be
   * placed between single or double quotes. For example, <code>^\d+$</code> becomes
   * <code>^\\d+$</code>.
   */
  public static String escapeString(String str)
  {
    int nStrLen = str.length();
    // Twice the input length is the most the output can need, since each escaped character becomes
    // exactly two; for example it's becomes it\'s.
    StringBuffer sb = new StringBuffer(nStrLen*2);

    for ( int nIndex = 0; nIndex < nStrLen; ++nIndex )
    {
      char ch = str.charAt(nIndex);

      switch (ch)
      {
        case '\\': sb.append("\\\\"); break;
        case '"':  sb.append("\\\""); break;
        case '\'': sb.append("\\'");  break;
        case '\n': sb.append("\\n");  break;
        case '\r': sb.append("\\r");  break;
        case '\t': sb.append("\\t");  break;
        default:   sb.append(ch);
      }
    }

    return sb.toString();
  }
}
