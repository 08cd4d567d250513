/*
 * Abstract section API: subclasses supply the storage-specific reads and writes, and the
 * one-argument overloads here fill in defaults.
 */
package com.obralia.util.jni.ini;

public abstract class INISection 
{

	public INISection() 
	{
	}


	public abstract String getString(String strKeyName, String strDefault);
	public String getString(String strKeyName)
	{
		// A missing key reads as the empty string here and as 0 in getLong.
		return getString(strKeyName, "");
	}
	
	public abstract long getLong(String strKeyName, int nDefault);
	public long getLong(String strKeyName)
	{
		return getLong(strKeyName, 0);
	}
	
	public abstract boolean writeString(String strKeyName, String strValue);
	public abstract boolean removeKey(String strKeyName);
	public abstract String[] getKeyNames();

}
