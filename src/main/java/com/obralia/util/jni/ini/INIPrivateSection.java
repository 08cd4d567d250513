/*
 * Section view bound to one file: each method forwards the stored section name, its own arguments
 * and then the stored file name to the matching private INIInterface call.
 */
package com.obralia.util.jni.ini;

class INIPrivateSection extends INISection 
{
	protected String m_strSectionName;
	protected String m_strFileName;

	/**
	 * Takes the file name first, while every INIInterface call takes the section first and the
	 * file last.
	 */
	INIPrivateSection(String strFileName, String strSectionName) 
	{
		m_strFileName = strFileName;
		m_strSectionName = strSectionName;
	}

	
	public String getString(String strKeyName, String strDefault)
	{
		return INIInterface.getPrivateProfileString(m_strSectionName, strKeyName, strDefault, m_strFileName);
	}
	
	
	public long getLong(String strKeyName, int nDefault)
	{
		return INIInterface.getPrivateProfileInt(m_strSectionName, strKeyName, nDefault, m_strFileName);
	}


	public boolean writeString(String strKeyName, String strValue)
	{
		return INIInterface.writePrivateProfileString(m_strSectionName, strKeyName, strValue, m_strFileName);
	}


	public boolean removeKey(String strKeyName)
	{
		// As in INIGlobalSection, key removal is a write with a null value.
		return INIInterface.writePrivateProfileString(m_strSectionName, strKeyName, null, m_strFileName);
	}


	public String[] getKeyNames()
	{
		return INIInterface.getPrivateProfileKeyNames(m_strSectionName, m_strFileName);
	}

}
