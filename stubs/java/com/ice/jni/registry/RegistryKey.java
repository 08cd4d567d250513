// Stand-in for com.ice.jni.registry (a JNI binding to the Windows registry, not served by any
// registry of packages): a key of a registry kept in the plain file that the system property
// "registry.file" names. The file lists each key as a line [HKEY_LOCAL_MACHINE\path\of\key]
// followed by its values as name=value lines; lines starting with ';' are comments. Key and value
// names are case-insensitive, as in the Windows registry.
package com.ice.jni.registry;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RegistryKey
{
  RegistryKey(String strPath)
  {
    m_strPath = strPath;
  }

  /**
   * nAccess is ignored in this stub, while the real library passes it as the access wanted when
   * opening the key.
   */
  public RegistryKey openSubKey(String strName, int nAccess) throws RegistryException
  {
    String strPath = m_strPath + "\\" + strName;
    String strKey = strPath.toLowerCase();
    for (String strListed : readFile().keySet())
    {
      if (strListed.equals(strKey) || strListed.startsWith(strKey + "\\"))
        return new RegistryKey(strPath);
    }
    throw new RegistryException("Key not found: " + strPath);
  }

  public String getStringValue(String strName) throws RegistryException
  {
    Map<String, String> values = readFile().get(m_strPath.toLowerCase());
    String strValue = (values == null) ? null : values.get(strName.toLowerCase());
    if (strValue == null)
      throw new RegistryException("Value not found: " + m_strPath + "\\" + strName);
    return strValue;
  }

  private static Map<String, Map<String, String>> readFile() throws RegistryException
  {
    String strFile = System.getProperty("registry.file");
    if (strFile == null)
      throw new RegistryException("No registry file: the system property registry.file is not set");

    Map<String, Map<String, String>> keys = new HashMap<String, Map<String, String>>();
    try (BufferedReader in = new BufferedReader(new FileReader(strFile)))
    {
      Map<String, String> values = null;
      for (String strLine = in.readLine(); strLine != null; strLine = in.readLine())
      {
        strLine = strLine.trim();
        int nEquals = strLine.indexOf('=');
        if (strLine.startsWith("[") && strLine.endsWith("]"))
        {
          values = new HashMap<String, String>();
          keys.put(strLine.substring(1, strLine.length() - 1).toLowerCase(), values);
        }
        else if (values != null && nEquals > 0 && !strLine.startsWith(";"))
        {
          values.put(strLine.substring(0, nEquals).trim().toLowerCase(),
                     strLine.substring(nEquals + 1).trim());
        }
      }
    }
    catch (IOException ex)
    {
      throw new RegistryException("Cannot read registry file " + strFile + ": " + ex.getMessage());
    }
    return keys;
  }

  private String m_strPath;
}
