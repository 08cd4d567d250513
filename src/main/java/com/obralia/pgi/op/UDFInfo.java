/*
 * Holds one name and value pair in two public fields set by the constructor.
 */
package com.obralia.pgi.op;

public class UDFInfo
{
    public UDFInfo(String p_strName, String p_strValue)
    {
        m_strName = p_strName;
        m_strValue = p_strValue;
    }

    public String m_strName;
    public String m_strValue;
}
