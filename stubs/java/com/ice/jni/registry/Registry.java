// Stand-in for com.ice.jni.registry (a JNI binding to the Windows registry, not served by any
// registry of packages): the root keys, whose values are read from the plain file that the
// system property "registry.file" names (see RegistryKey).
package com.ice.jni.registry;

public class Registry
{
  /**
   * Only HKEY_LOCAL_MACHINE exists in this stub; the real Registry also has the other root keys
   * such as HKEY_CURRENT_USER.
   */
  public static final RegistryKey HKEY_LOCAL_MACHINE = new RegistryKey("HKEY_LOCAL_MACHINE");
}
