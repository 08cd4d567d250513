/*
 * Command-line driver that reads a whole input file into memory, passes it with a certificate path
 * to the native encryptData call, and writes the returned bytes to an output file. Every failure
 * ends the process with exit status 1, after a message on stderr or a stack trace.
 */
package com.obralia.util.jni.ecsecure;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TestecSecureJNI 
{

	public TestecSecureJNI() 
	{
	}


	public static void main(String[] args) 
	{
		// The arguments are, in order, the certificate path, the plaintext file and the output
		// file; any other count prints usage and exits.
		if (args.length != 3)
		{
			showUsage();
			System.exit(1);
		}
		
		byte[] bytePlainTextData = loadFileData(args[1]);
		if (bytePlainTextData == null)
		{
			System.exit(1);			// loadFileData() already displayed error on stderr
		}
		
		try
		{
			byte[] byteEncryptedData = ecSecureJNI.encryptData(args[0], bytePlainTextData);
			// A null result means the native side produced no ciphertext, so no output file is
			// written.
			if (byteEncryptedData == null)
			{
				System.exit(1);
			}
			writeFileData(args[2], byteEncryptedData);
		}
		catch (Exception ex)
		{
			System.err.println(ex.getMessage());
			ex.printStackTrace();
			System.exit(1);
		}
	}
	

	public static void showUsage()
	{
		System.out.println("Usage: TestecSecure <filename of recipient certificate> <filename containing data to encrypt> <filename in which to store ciphertext result>");
	}


	/**
	 * Returns null on a missing file after printing a message, or on any other IOException after
	 * printing the stack trace, so that main can exit.
	 */
	public static byte[] loadFileData(String strFileName)
	{
		try
		{
			FileInputStream fis = new FileInputStream(strFileName);

			byte[] fileData = new byte[fis.available()];
			fis.read(fileData);
			fis.close();
			
			return fileData;
		}
		catch (FileNotFoundException fnfex)
		{
			System.err.println("Cannot find input file \"" + strFileName + "\"");
			return null;
		}
		catch (IOException ioex)
		{
			ioex.printStackTrace();
		}

		return null;
	}


	/**
	 * Unlike loadFileData, this exits the process itself on failure instead of returning a status.
	 */
	public static void writeFileData(String strFileName, byte[] fileData)
	{
		try
		{
			FileOutputStream fos = new FileOutputStream(strFileName);
			fos.write(fileData);
			fos.close();
		}
		catch (FileNotFoundException fnfex)
		{
			System.err.println("Cannot create output file \"" + strFileName + "\"");
			System.exit(1);
		}
		catch (IOException ioex)
		{
			ioex.printStackTrace();
			System.exit(1);
		}
	}

}
