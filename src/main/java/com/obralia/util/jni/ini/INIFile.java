/*
 * Entry point to INI storage: with a file name, sections read and write that file; without one,
 * they use the global profile. getSection picks the matching INISection subclass, and all work
 * goes through the native INIInterface calls.
 */
package com.obralia.util.jni.ini;

public class INIFile 
{
	protected String m_strFileName;
	
	public INIFile() 
	{
		m_strFileName = null;
	}


	public INIFile(String strFileName) 
	{
		m_strFileName = strFileName;
	}
	

	/**
	 * With no file name, this passes null through to the native call.
	 */
	public String[] getSectionNames()
	{
		return INIInterface.getPrivateProfileSectionNames(m_strFileName);
	}
	
	
	public INISection getSection(String strSectionName)
	{
		if (m_strFileName == null)
		{
			return new INIGlobalSection(strSectionName);
		}
		else
		{
			return new INIPrivateSection(m_strFileName, strSectionName);
		}
	}
	
	
	/**
	 * Removal is a write with a null key and a null value, in both branches.
	 */
	public boolean removeSection(String strSectionName)
	{
		if (m_strFileName == null)
		{
			return INIInterface.writeProfileString(strSectionName, null, null);
		}
		else
		{
			return INIInterface.writePrivateProfileString(strSectionName, null, null, m_strFileName);
		}
	}
}
