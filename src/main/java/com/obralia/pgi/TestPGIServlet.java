/*
 * Serves an HTML test page whose form mirrors the variable groups of the PGI document, so values
 * can be posted to a chosen PGI URL. Each request reloads the XML through the base servlet and
 * then walks the document's groups and variables twice. The first walk writes a JavaScript
 * checkForm function with one regular-expression guard per variable that has a pattern. The second
 * walk writes one table of inputs per group. The target URL and page name come from request
 * parameters, or from init parameters when those are absent.
 */
package com.obralia.pgi;

import com.obralia.pgi.xml.Variable;
import com.obralia.pgi.xml.VariableGroup;
import com.obralia.util.HTMLEncoder;
import com.obralia.util.JavaScriptEncoder;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Test servlet for a PGI callback.
  */
public class TestPGIServlet extends XMLFileServlet
{
  //------------------------------------------------
  // HttpServlet methods
  //------------------------------------------------

  /**
   * Process the HTTP Get request; one request at a time, as the loaded document is the servlet's.
   */
  public synchronized void doGet (HttpServletRequest p_req, HttpServletResponse p_res)
    throws ServletException, IOException
  {
    // load
    loadXML ();

    // get arguments
    String strURL = p_req.getParameter ("PGIURL");
    // Request parameters take precedence, and init parameters fill in only the values that are
    // still null.
    String strName = p_req.getParameter ("PGIName");

    // default?
    if (strURL == null)
      strURL = getInitParameter ("PGIURL");
    if (strName == null)
      strName = getInitParameter ("PGIName");

    // escape for HTML output
    String strURLHtml = (strURL != null) ? HTMLEncoder.encode (strURL) : strURL;
    String strNameHtml = (strName != null) ? HTMLEncoder.encode (strName) : strName;

    // set type
    p_res.setContentType ("text/html");

    // create output
    PrintWriter out = new PrintWriter (p_res.getOutputStream ());

    // write HTML
    out.println ("<html>");
    out.println ("<head><title>Server PGI Test Page</title></head>");
    out.println ("<script language=\"JavaScript1.2\">");
    out.println ("function checkForm ()");
    out.println ("{");
    out.println ("  if (document.api.validate.checked)");
    out.println ("  {");
    // Groups and their variables are read through reset/has/next calls on the document and group
    // objects, and each walk starts with a reset so it begins at the first group.
    m_docPGI.resetVariableGroups ();
    while (m_docPGI.hasMoreVariableGroups ())
    {
      VariableGroup grpVars = m_docPGI.nextVariableGroup ();

      grpVars.resetVariables ();
      while (grpVars.hasMoreVariables ())
      {
        Variable varCur = grpVars.nextVariable ();

        if (varCur.hasPerlRegExp ())
        {
          // The pattern and description sit inside a double-quoted JavaScript string within the
          // page, so they are JavaScript-escaped first and then HTML-encoded. If the call returns
          // false, the field gets focus and checkForm returns false, which the form's onSubmit
          // uses to cancel the post.
          out.println ("    if (!checkAndConfirmRegExp" +
            "(\"" +
            HTMLEncoder.encode (
              JavaScriptEncoder.escapeString (
                varCur.getPerlRegExp ())) +
            "\", document.api." + varCur.getName () + ".value, \"" +
              varCur.getName () + "\", \"" +
            HTMLEncoder.encode (
              JavaScriptEncoder.escapeString (
                varCur.getDescription ())) + "\"))");
          out.println ("    {");
          out.println ("      document.api." + varCur.getName () + ".focus ();");
          out.println ("      return false;");
          out.println ("    }");
          out.println ();
        }
      }
    }
    out.println ("  }");
    out.println ();
    // This is reached only when the validate box is unchecked or every guard passed.
    out.println ("  saveValuesToCookie ();");
    out.println ();
    out.println ("  return true;");
    out.println ("}");
    out.println ("</script>");
    out.println ();
    // checkAndConfirmRegExp, checkRegExp, saveValuesToCookie and loadValuesFromCookie are called
    // in this page but not defined in its inline script.
    out.println ("<script language=\"JavaScript1.2\" src=\"TestPGIScripts.js\">" +
                 "</script>");
    out.println (); 
    out.println ("<body onLoad=\"loadValuesFromCookie()\">");
    out.println ("<h1>" + strNameHtml + " Server PGI Test Page</h1>");

    // output file header
    outputXMLFileHeader (out);

    // build form
    out.println ("<form method=POST action=\"" + strURLHtml +
                 "\" name=\"api\" onSubmit=\"return checkForm();\">");
    // The second walk builds the form itself, one heading and table per group.
    m_docPGI.resetVariableGroups ();
    while (m_docPGI.hasMoreVariableGroups ())
    {
      VariableGroup grpVars = m_docPGI.nextVariableGroup ();

      out.println ("<h2>" + grpVars.getName () + "</h2>");
      out.println ("<table>");

      grpVars.resetVariables ();
      while (grpVars.hasMoreVariables ())
      {
        Variable varCur = grpVars.nextVariable ();

        out.println ("<tr>");
        out.println ("<td>" + varCur.getName () + "</td>");
        out.print ("<td>");

        // The default case writes a warning and then falls through into the text case, so a
        // variable of unknown type still gets a text input.
        switch (varCur.getType ())
        {
          default:
            out.print ("<blink>Unknown field type: " +
                       varCur.getType () + "</blink>");
          // text field
          case Variable.TYPE_TEXT:
            out.print ("<input type=text name=\"" + varCur.getName () + "\"");
            if (varCur.hasPerlRegExp ())
            {
              // The onChange handler checks the field as soon as it changes. The arguments use
              // single quotes because the whole call sits inside a double-quoted attribute.
              out.print (" onChange=\"checkRegExp('" +
                         HTMLEncoder.encode (
                           JavaScriptEncoder.escapeString (
                             varCur.getPerlRegExp ())) + "', " +
                         varCur.getName () + ".value, '" +
                         varCur.getName () + "', '" +
                         HTMLEncoder.encode (
                           JavaScriptEncoder.escapeString (
                             varCur.getDescription ())) + "')\"");
            }
            out.println (">");

            break;

          // select list
          case Variable.TYPE_SELECT:
            out.println ("<select name=\"" + varCur.getName () + "\">");
            // The leading empty option lets the list start with no value chosen.
            out.println ("\t<option>");
            String allOptions[] = varCur.getOptions ();
            for (int iCur = 0; iCur < allOptions.length; iCur++)
              out.println ("\t<option>" + HTMLEncoder.encode (allOptions[iCur]));
            out.println ("</select>");

            break;
        }

        out.println ("</td>");
        // A third cell showing the pattern appears only on rows whose variable has one.
        if (varCur.hasPerlRegExp ())
          out.println ("<td><code>" +
                       HTMLEncoder.encode (varCur.getPerlRegExp ()) +
                       "</code></td>");
        out.println ("</tr>");
      }

      out.println ("</table>");
    }
    // checkForm reads this checkbox as document.api.validate; while it is unchecked, no
    // client-side checks run.
    out.println ("<p><input type=checkbox name=validate>Validate Form using " +
                 "JavaScript<br>");
    out.println ("<input type=submit> <code>==&gt;" + strURLHtml + "</code>");
    out.println ("</form>");
    
    // finish
    out.println ("</body></html>");
    // Closing the writer flushes the buffered page to the response stream.
    out.close ();
  } // doGet

  //---------------------------------------------------------------------------
  
  /** Process the HTTP Post request. */
  public void doPost (HttpServletRequest p_req, HttpServletResponse p_res)
    throws ServletException, IOException
  {
    // just Get
    doGet (p_req, p_res);
  } // doPost

  //---------------------------------------------------------------------------
  
  /** Get Servlet information.
    * @return servlet information.
    */
  public String getServletInfo ()
  {
    return "com.obralia.pgi.TestPGIServlet Information";
  } // getServletInfo
  
} // class TestPGIServlet
