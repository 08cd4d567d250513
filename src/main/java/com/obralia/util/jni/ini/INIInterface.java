/*
 * Static native bindings to the Java2INI library, loaded when the class initializes. Each
 * operation has a global form and a form whose last argument is a file name. Section and key
 * listing exist only in the file form. Integer reads take an int default but return a long.
 */
package com.obralia.util.jni.ini;

public class INIInterface
{
	static
	{
		System.loadLibrary("Java2INI");
	}


	public static native boolean writeProfileString(String strSectionName, String strKeyName, String strValue);
	public static native boolean writePrivateProfileString(String strSectionName, String strKeyName, String strValue, String strFileName);

	public static native String getProfileString(String strSectionName, String strKeyName, String strDefaultValue);
	public static native String getPrivateProfileString(String strSectionName, String strKeyName, String strDefaultValue, String strFileName);

	public static native long getProfileInt(String strSectionName, String strKeyName, int nDefaultValue);
	public static native long getPrivateProfileInt(String strSectionName, String strKeyName, int nDefaultValue, String strFileName);

	public static native String[] getPrivateProfileSectionNames(String strFileName);
	public static native String[] getPrivateProfileKeyNames(String strSectionName, String strFileName);
}
