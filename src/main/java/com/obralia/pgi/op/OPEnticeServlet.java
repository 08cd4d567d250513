/*
 * Customizes the order-processing servlet for an installation that is found through the Windows
 * registry. getInitParameters reads the install path from the registry, loads settings from the
 * INI file in that folder, and builds the paths of two external executables from the configured
 * EXE folder. Order numbers come from the exit value of one executable, and order data is passed
 * to the other through a temporary file. printState reports these settings and whether each
 * executable exists. The executable path fields are assigned only in getInitParameters, so
 * generateOrderNumber and insertMECFile rely on it having run first.
 */
package com.obralia.pgi.op;

import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;
import com.obralia.util.HTMLEncoder;
import com.obralia.util.jni.ini.INIFile;
import com.obralia.util.jni.ini.INISection;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

// This servlet adds "Entice!" customization for standard servlet
public class OPEnticeServlet extends OPServlet
{
   /**
    * Sets the email subject prefixes that the parent servlet uses; a subclass constructor runs
    * after this one and may replace them.
    */
   public OPEnticeServlet()
   {
      m_strOrderSubjectPrefix = "Entice Order";
      m_strInquirySubjectPrefix = "Entice Inquiry";
   }

   /**
    * Both flags are set before loading, so they keep their values even if reading the INI file
    * fails. Read failures are logged rather than thrown, and the partly filled bean is still
    * returned.
    */
   protected OPParametersBean getInitParameters()
   {
      String strINIFile = getINIFileName();
      final OPParametersBean params = new OPParametersBean();
      params.setAttachMECFile(false);
      params.setSendFromService(false);
      try
      {
         params.loadFromINI(strINIFile,INI_SECTION);
         // The 121 URL is stored in a separate settings section of the same INI file, so the file
         // is opened a second time.
         INIFile ini = new INIFile(strINIFile);
         INISection section = ini.getSection(INI_SETTINGS_SECTION);
         params.set121URL(section.getString(INI_121URL_ENTRY));
      }
      catch (UnsupportedEncodingException uee)
         { log("Special email addresses initialization Exception: " + uee); }
      catch (Exception e)
         { log("Cannot read INI file: " + e); }

      String strEXEFolder = params.getExeFolder().getAbsolutePath();
      // A trailing slash is added so the executable names join directly, e.g. folder /opt/app
      // becomes /opt/app/ and then /opt/app/Amgrseq.exe.
      if (!strEXEFolder.endsWith("/")) strEXEFolder += "/";
      m_strOrderNumberEXE = strEXEFolder + ORDER_NUMBER_EXE;
      m_strInsertOrderEXE = strEXEFolder + INSERT_ORDER_EXE;

      return params;
   }

   /**
    * Builds the INI path from the install folder stored under HKEY_LOCAL_MACHINE at key
    * m_strRegPath, value m_strRegEntry, adding a backslash separator when it is missing. A
    * registry error is logged and no path is built.
    */
   protected String getINIFileName()
   {
      String strINIFile = "";
      try
      {
         RegistryKey emgr = Registry.HKEY_LOCAL_MACHINE.openSubKey(m_strRegPath,1);
         String path = emgr.getStringValue(m_strRegEntry);
         if (!path.endsWith("\\")) path += "\\";
         strINIFile = path + INI_FILE;
      }
      catch (RegistryException re)
         { log("Cannot read registry: " + re); }
      return strINIFile;
   }

   /**
    * Appends a table of the INI and registry settings after the parent's state output,
    * HTML-encoding every value. The INI path is looked up in the registry again on each call.
    */
   protected void printState(PrintWriter out)
   {
      super.printState(out);
      out.println("<h3>Specific</h3>");
      out.println("<table border=1>");
      out.println("<tr><th>INI File</th><td>" +
         HTMLEncoder.encode(INI_FILE) + "</td></tr>");
      out.println("<tr><th>INI OP Section</th><td>" +
         HTMLEncoder.encode(INI_SECTION) + "</td></tr>");
      out.println("<tr><th>INI Settings Section</th><td>" +
         HTMLEncoder.encode(INI_SETTINGS_SECTION) + "</td></tr>");
      out.println("<tr><th>INI 121 URL Entry</th><td>" +
         HTMLEncoder.encode(INI_121URL_ENTRY) + "</td></tr>");
      out.println("<tr><th>Registry Path</th><td>" +
         HTMLEncoder.encode(m_strRegPath) + "</td></tr>");
      out.println("<tr><th>Registry Entry</th><td>" +
         HTMLEncoder.encode(m_strRegEntry) + "</td></tr>");
      out.println("<tr><th>INI Path</th><td>" +
         HTMLEncoder.encode(getINIFileName()) + "</td></tr>");
      File intFile = new File(m_strInsertOrderEXE);
      out.print("<tr><th>Insert Order EXE</th><td>" +
         HTMLEncoder.encode(intFile.getPath()) + "</td>");
      // An extra red cell flags an executable that is missing or is not a regular file; when it is
      // a regular file, no cell is added.
      if (!intFile.exists())
         out.print("<td><font color=red>DOESN'T EXIST!</font></td>");
      else if (!intFile.isFile())
         out.print("<td><font color=red>NOT A FILE!</font></td>");
      out.println("</tr>");
      File onFile = new File(m_strOrderNumberEXE);
      out.print("<tr><th>Order Number EXE</th><td>" +
         HTMLEncoder.encode(onFile.getPath()) + "</td>");
      if (!onFile.exists())
         out.print("<td><font color=red>DOESN'T EXIST!</font></td>");
      else if (!onFile.isFile())
         out.print("<td><font color=red>NOT A FILE!</font></td>");
      out.println("</tr>");
      out.println("</table>");
   }

   /**
    * Runs the order number executable with the request's workspace and uses its exit value as the
    * number, e.g. exit value 1234 yields "1234".
    */
   protected String generateOrderNumber(StandardRequest req)
   {
      long orderNumber = -1;
      try
      {
         String[] cmdArray = { m_strOrderNumberEXE, req.getWorkspace() };
         Process proc = Runtime.getRuntime().exec(cmdArray);
         // the generator returns the order number as its exit value
         orderNumber = proc.waitFor();
         if (orderNumber == -1)
         {
            req.logError("Execution of order number generator failed: " +
               m_strOrderNumberEXE + " " + req.getWorkspace());
         }
      }
      catch (Exception e)
      {
         req.logError("Order number generation exception: " + e);
         orderNumber = -1;
      }
      // On an exit value of -1 or any exception, the request timestamp in milliseconds becomes the
      // order number, so a number is always returned.
      if (orderNumber == -1)
         orderNumber = req.getTimeStamp().getTime();
      return Long.toString(orderNumber);
   }

   /**
    * Writes the MEC text to a temporary tpg*.mec file in the configured temp folder, then runs the
    * insert executable with that file's absolute path and the workspace.
    */
   protected void insertMECFile(StandardRequest req,String strMECFile)
      throws Exception
   {
      File frMEC = File.createTempFile("tpg",".mec",m_params.getTmpFolder());
      FileWriter fw = new FileWriter(frMEC);
      fw.write(strMECFile);
      fw.close();
      String[] cmdArray = { m_strInsertOrderEXE, frMEC.getAbsolutePath(), req.getWorkspace() };
      Process proc = Runtime.getRuntime().exec(cmdArray);
      int exitVal = proc.waitFor();
      // A non-zero exit throws CommandRunException with the exit value and command, which skips
      // the delete below, so the temporary file is kept.
      if (exitVal != 0)
         throw new CommandRunException(exitVal,cmdArray);

      // In debug mode the temporary file is kept even after a successful insert.
      if (!m_params.isDebug() && frMEC != null) frMEC.delete();
   }

   /**
    * Uses one log file per gateway profile, e.g. profile "shop" maps to shop.log in the log
    * folder.
    */
   protected File getLogFile(StandardRequest req)
   {
      return resolveLogFile(req.getGatewayProfile() + ".log");
   }

   /**
    * Returns the file only if its canonical path lies under the log folder's canonical path plus a
    * separator. With folder /logs, "a.log" gives /logs/a.log and is returned, while "../a.log"
    * gives /a.log and raises IllegalArgumentException; an IOException during canonicalization also
    * ends in that exception.
    */
   private File resolveLogFile(String strName)
   {
      File folder = m_params.getLogFolder();
      File file = new File(folder,strName);
      try
      {
         String strBase = new File(folder,".").getCanonicalPath();
         // The added separator stops a sibling folder such as /logs2 from passing the prefix test
         // for /logs.
         if (!strBase.endsWith(File.separator)) strBase += File.separator;
         if (file.getCanonicalPath().startsWith(strBase)) return file;
      }
      catch (IOException e)
         { }
      throw new IllegalArgumentException("Invalid log file name: " + strName);
   }



   public String getServletInfo()
   {
      return "Entice! OrderProcessor v1.1";
   }

   /**
    * This field is not static, so a subclass constructor can replace it; OPMaximizerServlet does
    * this to read a different registry key.
    */
   protected String m_strRegPath = "SOFTWARE\\Obralia Software\\Entice!\\Common";
   protected static String m_strRegEntry = "Install Path";

   // Entice! filenames
   private static final String ORDER_NUMBER_EXE = "Amgrseq.exe";
   private static final String INSERT_ORDER_EXE = "MaAmgrDesk.exe";

   // property names
   private static final String INI_SECTION = "PGI-OrderProcessor";
   private static final String INI_SETTINGS_SECTION = "EMGR Settings";
   private static final String INI_121URL_ENTRY = "DSGN_SSL_ISAPI";
   private static final String INI_FILE = "EMGR.INI";

   private String m_strOrderNumberEXE;
   private String m_strInsertOrderEXE;
}
