/*
 * Holds the order processor's configuration. loadFromINI reads the folders, debug flag, access
 * list, logging data source, SMTP servers and three optional email addresses from one INI section,
 * and the setters parse list values into the forms that the other methods use. The access list
 * becomes an array that always ends with the loopback address, which hasAccess checks by exact
 * match or by network prefix. Flags that callers set before loading, such as attachMECFile and
 * sendFromService, are left untouched by loadFromINI, and isSendFromService also requires a
 * service email.
 */
package com.obralia.pgi.op;

import com.obralia.util.jni.ini.INIFile;
import com.obralia.util.jni.ini.INISection;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.InternetAddress;

// an initialization parameters bean
public class OPParametersBean
{
   /**
    * Each email entry is optional. An address that is blank after trimming stores null, so the
    * matching has...Email method returns false; otherwise the matching ...EmailName entry supplies
    * the display name. The InternetAddress constructor throws UnsupportedEncodingException if that
    * name cannot be encoded.
    */
   public void loadFromINI(String strINIFile,String strINISection)
       throws Exception,UnsupportedEncodingException
   {
      INIFile ini = new INIFile(strINIFile);
      INISection section = ini.getSection(strINISection);
      setExeFolder(new File(section.getString(INI_EXE_FOLDER)));
      setLogFolder(new File(section.getString(INI_LOG_FOLDER)));
      setTmpFolder(new File(section.getString(INI_TMP_FOLDER)));
      setTplFolder(new File(section.getString(INI_TPL_FOLDER)));
      // Debug is on only for "Yes" in any letter case; any other value turns it off.
      setDebug(section.getString(INI_DEBUG).equalsIgnoreCase("Yes"));
      setAccessIPList(section.getString(INI_ACCESS_LIST));
      setDataSourceName(section.getString(INI_DATA_SOURCE));
      setSMTPServerList(section.getString(INI_SMTP_SERVERS));
      String strErrorEmail = section.getString(INI_ERROR_EMAIL).trim();
      if (strErrorEmail != null && strErrorEmail.length() > 0)
         setErrorEmail(new InternetAddress(strErrorEmail,
            section.getString(INI_ERROR_EMAIL_NAME).trim()));
      else
         setErrorEmail(null);
      String strServiceEmail = section.getString(INI_SERVICE_EMAIL).trim();
      if (strServiceEmail != null && strServiceEmail.length() > 0)
         setServiceEmail(new InternetAddress(strServiceEmail,
            section.getString(INI_SERVICE_EMAIL_NAME).trim()));
      else
         setServiceEmail(null);
      String strArchiveEmail = section.getString(INI_ARCHIVE_EMAIL).trim();
      if (strArchiveEmail != null && strArchiveEmail.length() > 0)
         setArchiveEmail(new InternetAddress(strArchiveEmail,
            section.getString(INI_ARCHIVE_EMAIL_NAME).trim()));
      else
         setArchiveEmail(null);
   }

   public List getSMTPServerList()
      { return m_vectSMTPServer; }

   /**
    * Splits the string on commas into a new list that replaces the old one. StringTokenizer skips
    * empty tokens, so "a,,b" yields [a, b] and an empty string yields an empty list.
    */
   public void setSMTPServerList(String strServers)
   {
      StringTokenizer stk = new StringTokenizer(strServers,",");
      m_vectSMTPServer = new Vector<String>(stk.countTokens());
      while (stk.hasMoreTokens())
         m_vectSMTPServer.add(stk.nextToken());
   }

   public void setServiceEmail(InternetAddress serviceEmail)
      { this.serviceEmail = serviceEmail; }

   public boolean hasServiceEmail()
      { return serviceEmail != null; }

   public InternetAddress getServiceEmail()
      { return serviceEmail; }

   public void setArchiveEmail(InternetAddress archiveEmail)
      { this.archiveEmail = archiveEmail; }

   public boolean hasArchiveEmail()
      { return archiveEmail != null; }

   public InternetAddress getArchiveEmail()
      { return archiveEmail; }

   public void setErrorEmail(InternetAddress errorEmail)
      { this.errorEmail = errorEmail; }

   public boolean hasErrorEmail()
      { return errorEmail != null; }

   public InternetAddress getErrorEmail()
      { return errorEmail; }

   public void setExeFolder(File exeFolder)
      { this.exeFolder = exeFolder; }

   public File getExeFolder()
      { return exeFolder; }

   public void setTmpFolder(File tmpFolder)
      { this.tmpFolder = tmpFolder; }

   public File getTmpFolder()
      { return tmpFolder; }

   public void setTplFolder(File tplFolder)
      { this.tplFolder = tplFolder; }

   public File getTplFolder()
      { return tplFolder; }

   public void setLogFolder(File logFolder)
      { this.logFolder = logFolder; }

   public File getLogFolder()
      { return logFolder; }

   public void setDebug(boolean debug)
      { this.debug = debug; }

   public boolean isDebug()
      { return debug; }

   public void setAttachMECFile(boolean attachMECFile)
      { this.attachMECFile = attachMECFile; }

   public boolean isAttachMECFile()
      { return attachMECFile; }

   public void setSendFromService(boolean sendFromService)
      { this.sendFromService = sendFromService; }

   /**
    * Sending from the service address requires both the flag and a configured service email.
    */
   public boolean isSendFromService()
      { return hasServiceEmail() && sendFromService; }

   public void setAccessIPList(String accessIPList)
   {
      m_strAccessIPList = accessIPList;
      StringTokenizer st = new StringTokenizer(m_strAccessIPList,",");
      int nTokens = st.countTokens();
      m_strarAccessIP = new String[nTokens+1];// +localhost
      for (int i = 0; i < nTokens; i++)
         m_strarAccessIP[i] = st.nextToken();
      // add localhost too
      m_strarAccessIP[nTokens] = LOCALHOST;
   }

   public String getAccessIPList()
      { return m_strAccessIPList; }

   public String[] getAccessIPArray()
      { return m_strarAccessIP; }

   // is it an accepted IP address?
   // if no access list specified - only "localhost" allowed
   // an entry ending with '.' (e.g. "10.0.0.") accepts the addresses of that network
   public boolean hasAccess(String strIPAddress)
   {
      for (int i = 0; i < m_strarAccessIP.length; i++)
         if (strIPAddress.equals(m_strarAccessIP[i]) ||
            m_strarAccessIP[i].endsWith(".") && strIPAddress.startsWith(m_strarAccessIP[i])) return true;
      return false;
   }

   public String get121URL()
      { return m_str121URL; }

   public void set121URL(String str121URL)
      { m_str121URL = str121URL; }

   /**
    * Database logging is on only when a non-empty data source name is set.
    */
   public boolean isDBLogging()
      { return m_strDataSourceName != null && m_strDataSourceName.length() > 0; }

   public void setDataSourceName(String strDataSourceName)
      { m_strDataSourceName = strDataSourceName; }

   public String getDataSourceName()
      { return m_strDataSourceName; }

   public OPParametersBean()
   {
   }

   // ini file settings
   private static final String INI_EXE_FOLDER = "ExeFolder";
   private static final String INI_TMP_FOLDER = "TmpFolder";
   private static final String INI_TPL_FOLDER = "TplFolder";
   private static final String INI_LOG_FOLDER = "LogFolder";
   private static final String INI_DEBUG      = "Debug";
   private static final String INI_SMTP_SERVERS = "SMTPServer";
   private static final String INI_ARCHIVE_EMAIL = "ArchiveEmail";
   private static final String INI_SERVICE_EMAIL = "ServiceEmail";
   private static final String INI_ERROR_EMAIL = "ErrorEmail";
   private static final String INI_ARCHIVE_EMAIL_NAME = "ArchiveEmailName";
   private static final String INI_SERVICE_EMAIL_NAME = "ServiceEmailName";
   private static final String INI_ERROR_EMAIL_NAME = "ErrorEmailName";
   private static final String INI_ACCESS_LIST = "AccessList";
   private static final String INI_DATA_SOURCE = "LoggingDataSource";
   /**
    * This address is appended by setAccessIPList and is also the initial array entry, so the local
    * machine always has access.
    */
   private static final String LOCALHOST = "127.0.0.1";

   // SMTP servers to send email
   private Vector m_vectSMTPServer;

   // email address of service
   private InternetAddress serviceEmail;

   // email address of archive
   private InternetAddress archiveEmail;

   // email address of error receiver
   private InternetAddress errorEmail;

   // folders
   private File exeFolder;
   private File tmpFolder;
   private File tplFolder;
   private File logFolder;
   private boolean debug;
   // is mec file attached to order email
   private boolean attachMECFile;
   /**
    * Read through isSendFromService, which also checks for a service email.
    */
   private boolean sendFromService;

   private String m_strAccessIPList;
   /**
    * Until setAccessIPList runs, only the loopback address is accepted.
    */
   private String[] m_strarAccessIP = { LOCALHOST };
   /**
    * Stays empty until set121URL is called.
    */
   private String m_str121URL = "";
   private String m_strDataSourceName = null;
}
