/*
 * Reuses the registry-driven servlet, changing only its email subject prefixes, registry key path
 * and info string.
 */
package com.obralia.pgi.op;

public class OPMaximizerServlet extends OPEnticeServlet
{
   public OPMaximizerServlet()
   {
      m_strOrderSubjectPrefix = "Maximizer Order";
      m_strInquirySubjectPrefix = "Maximizer Inquiry";
      m_strRegPath = "SOFTWARE\\Maximizer Software\\Maximizer\\Common";
   }

   public String getServletInfo()
   {
      return "Maximizer OrderProcessor v1.2";
   }
}
