/*
 * Loads the native ecSecureJNI library once, when the class initializes, and exposes its single
 * encryption entry point.
 */
package com.obralia.util.jni.ecsecure;

public class ecSecureJNI 
{
	static
	{
		System.loadLibrary("ecSecureJNI");
	}

	
	public ecSecureJNI() 
	{
	}

	public static native byte[] encryptData(String strRecipCertFullPathName, byte[] plainText)
		throws Exception;

}
