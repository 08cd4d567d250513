/*
 * Holds a person's contact details as public string fields and renders them three ways: as a vCard
 * through VCardWriter, as plain text, and as HTML with every value encoded. The text and HTML
 * forms share one layout and skip empty fields.
 */
package com.obralia.pgi.op;

import com.obralia.util.HTMLEncoder;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PersonAddress
{
   // Basic Information
   public String m_strPrefixName = "";
   /**
    * Every field starts as an empty string, so on a new instance the length checks below need no
    * null test.
    */
   public String m_strFirstName = "";
   public String m_strLastName = "";
   public String m_strFullName = "";
   public String m_strCompany = "";
   public String m_strAddress1 = "";
   public String m_strAddress2 = "";
   public String m_strCity = "";
   public String m_strProvince = "";
   public String m_strPostalCode = "";
   public String m_strCountry = "";
   public String m_strTelephone = "";
   public String m_strFax = "";
   public String m_strEmail = "";
   public String m_strURL = "";

   public PersonAddress()
   {
      super();
   }

   public String getVCard()
   {
      VCardWriter wrt = new VCardWriter();
      wrt.setFormattedName(m_strFullName);
      wrt.setName(m_strLastName,m_strFirstName,null,m_strPrefixName,null);
      // Both street lines are merged into one value, joined by a space only when the second line
      // is non-empty, e.g. "1 Main St" and "Suite 2" give "1 Main St Suite 2".
      wrt.setAddress(null,null,m_strAddress1 +
         (m_strAddress2.length() > 0 ? " " + m_strAddress2 : ""),
         m_strCity,m_strProvince,m_strPostalCode,m_strCountry);
      wrt.setTelephone(m_strTelephone);
      wrt.setFax(m_strFax);
      wrt.setElectronicMail(m_strEmail);
      wrt.setOrganization(m_strCompany);
      wrt.setURL(m_strURL);
      StringWriter strWrt = new StringWriter();
      wrt.write(new PrintWriter(strWrt));

      return strWrt.toString();
   }

   /**
    * City, province and postal code share one line joined by ", ", e.g. "Springfield, IL, 62701".
    * That line always ends with a newline even when all three fields are empty, and a blank line
    * always separates the address from the phone and email.
    */
   public String toString()
   {
      StringWriter sw = new StringWriter();
      PrintWriter out = new PrintWriter(sw,false);
      if (m_strFullName.length() > 0) out.println(m_strFullName);
      if (m_strCompany.length() > 0) out.println(m_strCompany);
      if (m_strAddress1.length() > 0) out.println(m_strAddress1);
      if (m_strAddress2.length() > 0) out.println(m_strAddress2);
      if (m_strCity.length() > 0) out.print(m_strCity);
      if (m_strProvince.length() > 0) out.print(", " + m_strProvince);
      if (m_strPostalCode.length() > 0) out.print(", " + m_strPostalCode);
      out.println();
      if (m_strCountry.length() > 0) out.println(m_strCountry);
      out.println();
      if (m_strTelephone.length() > 0) out.println("Tel:   " + m_strTelephone);
      if (m_strEmail.length() > 0) out.println("Email: " + m_strEmail);
      out.flush();
      return sw.toString();
   }

   /**
    * Mirrors toString line for line, ending each line with <br> and wrapping the block in an
    * address element. Fax and URL are left out of both forms.
    */
   public String toHTML()
   {
      StringWriter sw = new StringWriter();
      PrintWriter out = new PrintWriter(sw,false);
      out.println("<address>");
      if (m_strFullName.length() > 0)
         out.println(HTMLEncoder.encode(m_strFullName) + "<br>");
      if (m_strCompany.length() > 0)
         out.println(HTMLEncoder.encode(m_strCompany) + "<br>");
      if (m_strAddress1.length() > 0)
         out.println(HTMLEncoder.encode(m_strAddress1) + "<br>");
      if (m_strAddress2.length() > 0)
         out.println(HTMLEncoder.encode(m_strAddress2) + "<br>");
      if (m_strCity.length() > 0) out.print(HTMLEncoder.encode(m_strCity));
      if (m_strProvince.length() > 0) out.print(", " + HTMLEncoder.encode(m_strProvince));
      if (m_strPostalCode.length() > 0) out.print(", " + HTMLEncoder.encode(m_strPostalCode));
      out.println("<br>");
      if (m_strCountry.length() > 0)
         out.println(HTMLEncoder.encode(m_strCountry) + "<br>");
      out.println("<br>");
      if (m_strTelephone.length() > 0)
         out.println("Tel:   " + HTMLEncoder.encode(m_strTelephone) + "<br>");
      if (m_strEmail.length() > 0)
         out.println("Email: " + HTMLEncoder.encode(m_strEmail) + "<br>");
      out.println("</address>");
      out.flush();

      return sw.toString();
   }

}
