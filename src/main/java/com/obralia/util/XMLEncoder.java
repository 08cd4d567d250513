package com.obralia.util;

import java.util.Hashtable;

/**
 * Replaces the '&lt;', '&gt;', '&amp;', '&quot;' and '&apos;' characters with
 * their (x)html codes.
 */
public class XMLEncoder
{
  
  /**
   * Replace the '&lt;', '&gt;', '&amp;', '&quot;' and '&apos;' characters in the strings with
   * their (x)html codes.
   */
  public static String encode(String str)
  {
    // A null string throws NullPointerException; an empty one returns an empty string.
    int nStrLen = str.length();
    StringBuffer sb = new StringBuffer(nStrLen*2);

    for ( int nIndex = 0; nIndex < nStrLen; ++nIndex )
    {
      char ch = str.charAt(nIndex);
      Character chHash = new Character(ch);
    
      if ( m_hash.containsKey(chHash) )
        sb.append(m_hash.get(chHash));
      else
        sb.append(ch);
    }

    return sb.toString();
  }

  private static Hashtable m_hash = new Hashtable(5);

  static
  {
    // Each input character is looked up once, so an '&' produced here is never encoded again,
    // while "&lt;" in the input becomes "&amp;lt;".
    m_hash.put(new Character('<'), "&lt;");
    m_hash.put(new Character('>'), "&gt;");
    m_hash.put(new Character('&'), "&amp;");
    m_hash.put(new Character('"'), "&quot;");
    m_hash.put(new Character('\''), "&apos;");
  }
}
