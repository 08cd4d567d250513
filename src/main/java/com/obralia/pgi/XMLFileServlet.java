package com.obralia.pgi;

import com.obralia.pgi.xml.PGIAPI;
import com.obralia.util.HTMLEncoder;

import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/** Abstract servlet loads an XML file into memory.
  * The XML file is specified by setting the servlet
  * initialization parameter named <i>XMLFileName</i>
  * to the file name to load.
  */
public abstract class XMLFileServlet extends HttpServlet
{
  //------------------------------------------------
  // HttpServlet methods
  //------------------------------------------------

  /** Initialize the servlet. */
  public void init (ServletConfig p_config)
    throws ServletException
  {
    // super.init stores the config; getInitParameter and getServletContext depend on it.
    super.init (p_config);

    // get file name
    m_strXMLFileName = getInitParameter ("XMLFileName");
  } // init

  //---------------------------------------------------------------------------
  
  /** Load the XML file, remembering any error encountered. */
  protected void loadXML ()
  {
    try
    {
      ServletContext application = getServletContext ();
      // A new document and no error replace the old ones on every load, so each request reparses
      // the file and picks up edits.
      m_exInit = null;
      m_docPGI = new PGIAPI ();
      m_docPGI.parse (application.getResourceAsStream (m_strXMLFileName));
    }
    catch (Exception ex)
    {
      // Any failure is kept rather than thrown, so the page still renders and outputXMLFileHeader
      // can show it.
      m_exInit = ex;
    } // try/catch
  } // loadXML

  //---------------------------------------------------------------------------

  /** Output a standard header.
    * Labels the file that was loaded and any errors encountered.
    * @param p_out the place to write the output.
    */
  protected void outputXMLFileHeader (PrintWriter p_out)
  {
    // XML file information
    p_out.println ("<p>XML File: <code>" + m_strXMLFileName + "</code>");
    try
    {
      ServletContext application = getServletContext ();
      // The servlet API requires this path to start with "/" and throws MalformedURLException
      // otherwise; a null result means no resource exists at that path.
      URL url = application.getResource (m_strXMLFileName);

      if (url == null)
        p_out.println ("<p><strong><em>The file does not exist!</em></strong>");
    }
    catch (MalformedURLException ex)
    {
      p_out.println ("<p><strong><em>The file name is malformed!</em></strong>");
      p_out.println ("<pre>");
      p_out.println (ex.toString ());
      p_out.println ("</pre>");
    } // try/catch

    // initialization errors
    if (m_exInit != null)
    {
      // When a parse error was recorded, the version and description are not read from the
      // document.
      p_out.println ("<p>An exception occured during parsing of the XML file.");
      p_out.println ("<pre>");
      p_out.println (m_exInit.toString ());
      p_out.println ("</pre>");

      p_out.println ("<p>Stack trace:");
      p_out.println ("<pre>");
      m_exInit.printStackTrace (new PrintWriter (p_out));
      p_out.println ("</pre>");
    } // if
    else
    {
      // get version
      p_out.println ("<p>Version: " + m_docPGI.getVersion ());

      // describe document
      p_out.println ("<p>" +
        HTMLEncoder.encode (m_docPGI.getDescription ()));
    } // if
    // The rule separates the header from the page content that follows.
    p_out.println ("<hr>");
  } // outputXMLFileHeader

  //---------------------------------------------------------------------------

  //------------------------------------------------
  // Attributes
  //------------------------------------------------

  /** The XML file to load. */
  protected String m_strXMLFileName = "";
  
  /** The PGI API defined in the XML file. */
  protected PGIAPI m_docPGI;

  /** The exception (if any) encountered during initialization. */
  protected Exception m_exInit;
  
} // class XMLFileServlet
