/*
 * Section view backed by the global profile: each method forwards the stored section name and its
 * own arguments to the INIInterface calls that take no file name.
 */
package com.obralia.util.jni.ini;

class INIGlobalSection extends INISection 
{
	protected String m_strSectionName;
	
	INIGlobalSection(String strSectionName) 
	{
		m_strSectionName = strSectionName;
	}


	public String getString(String strKeyName, String strDefault)
	{
		return INIInterface.getProfileString(m_strSectionName, strKeyName, strDefault);
	}
	
	
	public long getLong(String strKeyName, int nDefault)
	{
		return INIInterface.getProfileInt(m_strSectionName, strKeyName, nDefault);
	}


	public boolean writeString(String strKeyName, String strValue)
	{
		return INIInterface.writeProfileString(m_strSectionName, strKeyName, strValue);
	}


	/**
	 * Key removal is a write with a null value.
	 */
	public boolean removeKey(String strKeyName)
	{
		return INIInterface.writeProfileString(m_strSectionName, strKeyName, null);
	}


	/**
	 * INIInterface has no global key-listing call, so this uses the private variant with a null
	 * file name.
	 */
	public String[] getKeyNames()
	{
		return INIInterface.getPrivateProfileKeyNames(m_strSectionName, null);
	}

}
