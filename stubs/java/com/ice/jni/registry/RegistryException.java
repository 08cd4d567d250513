// Stand-in for com.ice.jni.registry (a JNI binding to the Windows registry, not served by any
// registry of packages): thrown for a key or value that is not there or a registry file that
// cannot be read.
package com.ice.jni.registry;

public class RegistryException extends Exception
{
  public RegistryException(String strMessage)
  {
    super(strMessage);
  }
}
