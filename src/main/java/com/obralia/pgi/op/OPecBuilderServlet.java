/*
 * Customizes the order-processing servlet for a setup whose INI file path comes from the servlet
 * context parameter INIFile. Order numbers are the request's log entry ID when it has one;
 * otherwise they come from a counter stored in counter.txt in the log folder. MEC insertion does
 * nothing. Log files go into a folder named after the payment choice, with a gateway subfolder for
 * online payments, and each file is named after the merchant's company.
 */
package com.obralia.pgi.op;

import com.obralia.util.HTMLEncoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

// This servlet adds "ecBuilder" customization for standard servlet
public class OPecBuilderServlet extends OPServlet
{
   public OPecBuilderServlet()
   {
      m_strOrderSubjectPrefix = "ecBuilder Order";
      m_strInquirySubjectPrefix = "ecBuilder Inquiry";
   }

   /**
    * Attaching the MEC file and sending from the service address are turned on before loading. INI
    * errors are logged, and the bean is returned anyway.
    */
   protected OPParametersBean getInitParameters()
   {
      final OPParametersBean params = new OPParametersBean();
      params.setAttachMECFile(true);
      params.setSendFromService(true);
      try
      {
         params.loadFromINI(getServletContext().getInitParameter(PARAM_INI),INI_SECTION);
      }
      catch (UnsupportedEncodingException uee)
         { log("Special email addresses initialization Exception: " + uee); }
      catch (Exception e)
         { log("Cannot read INI file: " + e); }

      return params;
   }

   protected void printState(PrintWriter out)
   {
      super.printState(out);
      out.println("<h3>Specific</h3>");
      out.println("<table border=1>");
      out.println("<tr><th>INI Param</th><td>" +
         HTMLEncoder.encode(PARAM_INI) + "</td></tr>");
      out.println("<tr><th>INI Section</th><td>" +
         HTMLEncoder.encode(INI_SECTION) + "</td></tr>");
      File fileIni = new File(getServletContext().getInitParameter(PARAM_INI));
      out.print("<tr><th>INI File</th><td>" +
         HTMLEncoder.encode(fileIni.getPath()) + "</td>");
      if (!fileIni.exists())
         out.print("<td><font color=red>DOESN'T EXIST!</font></td>");
      else if (!fileIni.isFile())
         out.print("<td><font color=red>NOT A FILE!</font></td>");
      out.println("</tr>");
      out.println("</table>");
   }

   protected String generateOrderNumber(StandardRequest req)
   {
      if (req.hasLogEntryID())
      {
         return req.getLogEntryID().toString();
      }
      else
      {
         return Long.toString(incrementCounter(req));
      }
   }

   protected void insertMECFile(StandardRequest req,String strMECFile)
   { }

   protected File getLogFile(StandardRequest req)
   {
      PersonAddress merchant = req.getMerchantAddress();
      StringBuffer sbFileName = new StringBuffer(merchant.m_strCompany);
      String strPaymentChoiceName = req.getPaymentChoiceName();
      // Online payments get a subfolder per gateway inside the payment choice folder.
      if (req.getPaymentChoice() == Requester.PAYMENT_CHOICE_ONLINE)
         strPaymentChoiceName += m_strFileSep + req.getGatewayName();

      // fix file name
      for (int i = 0; i < sbFileName.length(); i++)
      {
         char ch = sbFileName.charAt(i);
         // Every character that is not a letter or digit becomes an underscore, e.g. company "Acme
         // & Co." gives Acme___Co_.log. The payment choice part is not changed here, and
         // resolveLogFile rejects any result that falls outside the log folder.
         if (!Character.isLetterOrDigit(ch))
            sbFileName.setCharAt(i,'_');
      }
      String strFileName = sbFileName.toString() + ".log";
      return resolveLogFile(strPaymentChoiceName +
         m_strFileSep + strFileName);
   }

   /**
    * Returns the file only when its canonical path lies under the log folder's canonical path plus
    * a separator; otherwise, or on an IOException, it throws IllegalArgumentException.
    */
   private File resolveLogFile(String strName)
   {
      File folder = m_params.getLogFolder();
      File file = new File(folder,strName);
      try
      {
         String strBase = new File(folder,".").getCanonicalPath();
         if (!strBase.endsWith(File.separator)) strBase += File.separator;
         if (file.getCanonicalPath().startsWith(strBase)) return file;
      }
      catch (IOException e)
         { }
      throw new IllegalArgumentException("Invalid log file name: " + strName);
   }



   public String getServletInfo()
   {
      return "ecBuilder OrderProcessor v1.1";
   }

   /**
    * Synchronized so that concurrent requests to this servlet cannot read the same counter value.
    * Returns the stored value and writes that value plus one: a file holding 41 returns 41 and
    * then holds 42, and a missing file counts from 0 and is created holding 1.
    */
   protected synchronized long incrementCounter(StandardRequest req)
   {
      boolean hasError = false;
      long lCounter = 0;
      if (m_fileCounter == null)
         m_fileCounter = new File(m_params.getLogFolder(),"counter.txt");
      try
      {
         if (m_fileCounter.exists())
         {
            BufferedReader in = new BufferedReader(
               new FileReader(m_fileCounter),40);
            // An empty file is not ready, and this is logged as an error. lCounter stays 0, so the
            // write below stores 1.
            if (in.ready())
            {
               String strCounter = in.readLine();
               in.close();
               if (strCounter != null)
                  lCounter = Long.parseLong(strCounter);
               else
               {
                  hasError = true;
                  req.logError("Cannot increment counter: null counter!");
               }
            }
            else
            {
               in.close();
               hasError = true;
               req.logError("Cannot increment counter: reader not ready!");
            }
         }
         PrintWriter out = new PrintWriter(new FileWriter(m_fileCounter));
         out.println(lCounter + 1);
         if (out.checkError())
         {
            hasError = true;
            req.logError("Cannot increment counter: errors in writer!");
         }
         out.close();
      }
      catch (IOException | NumberFormatException e)
      {
         // A line that is not a number lands here before any write, so the file keeps its content.
         // After any error, the request timestamp in milliseconds is returned instead of the
         // counter.
         hasError = true;
         req.logError("Cannot increment counter: " + e);
      }
      // generate unique order number
      if (hasError)
         return req.getTimeStamp().getTime();
      else
         return lCounter;
   }

   protected File m_fileCounter;

   // property names
   private static final String INI_SECTION = "PGI-OrderProcessor";
   private static final String PARAM_INI = "INIFile";

}
