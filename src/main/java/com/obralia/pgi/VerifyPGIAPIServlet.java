/*
 * Reports, as an HTML table, how the submitted request parameters compare with the variables
 * declared in the PGI document. Each declared variable gets a row with its first value, that
 * value's length, a validation result and its pattern or option list, and each further value of
 * the same name gets a row of its own. Submitted names that the document does not declare are
 * listed afterwards under their own heading. A totals row sums the lengths of the values and of
 * the names. GET is handled exactly like POST, and validate uses one compiler and matcher held by
 * the servlet, which the synchronized doPost keeps to one request at a time.
 */
package com.obralia.pgi;

import com.obralia.pgi.xml.Variable;
import com.obralia.pgi.xml.VariableGroup;
import com.obralia.util.HTMLEncoder;
import com.oroinc.text.regex.MalformedPatternException;
import com.oroinc.text.regex.Pattern;
import com.oroinc.text.regex.PatternCompiler;
import com.oroinc.text.regex.PatternMatcher;
import com.oroinc.text.regex.Perl5Compiler;
import com.oroinc.text.regex.Perl5Matcher;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Servlet that verifies submitted parameters against the PGI API.
  */
public class VerifyPGIAPIServlet extends XMLFileServlet
{
  //------------------------------------------------
  // HttpServlet methods
  //------------------------------------------------

  /**
   * Process the HTTP Get request.
   */
  public void doGet (HttpServletRequest p_req, HttpServletResponse p_res)
    throws ServletException, IOException
  {
    // pass to post
    doPost (p_req, p_res);
  } // doGet
  
  //---------------------------------------------------------------------------

  /** Process the HTTP Post request; one request at a time, as the loaded document and the
    * regular expression compiler and matcher are the servlet's. */
  public synchronized void doPost (HttpServletRequest p_req, HttpServletResponse p_res)
    throws ServletException, IOException
  {
    // variables
    long nStringCount = 0;
    // The name-length sum grows once per declared variable, whether or not it was submitted, and
    // again for each further value and each extra-parameter value. For example, declared "id" with
    // values "a" and "bb" adds 2+2=4 here and 1+2=3 to the string count.
    long nParamNamesLengths = 0;

    // load
    loadXML ();

    // set type
    p_res.setContentType ("text/html");

    // create output
    PrintWriter out = new PrintWriter (p_res.getOutputStream ());

    // write HTML
    out.println ("<html>");
    out.println ("<head><title>Verify PGI API</title></head>");
    out.println ("<body>");

    // output file header
    outputXMLFileHeader (out);

    // table
    out.println ("<table bgcolor=white border=1>");
    out.println ("<tr><th>Variable</th>" +
                 "<th>Value</th>" +
                 "<th>Length</th>" +
                 "<th>RegExp Test</th>" +
                 "<th>Validation</th></tr>");
    m_docPGI.resetVariableGroups ();
    while (m_docPGI.hasMoreVariableGroups ())
    {
      VariableGroup grpCur = m_docPGI.nextVariableGroup ();
      out.println ("<tr bgcolor=silver><td colspan=5>" +
                    grpCur.getName () + "</td></tr>");

      grpCur.resetVariables ();
      while (grpCur.hasMoreVariables ())
      {
        Variable varCur = grpCur.nextVariable ();
        String strName = varCur.getName ();
        String allValues[] = p_req.getParameterValues (strName);
        // The pattern is encoded once per variable but printed only for text variables that have
        // one.
        String strRegExp = HTMLEncoder.encode (varCur.getPerlRegExp ());

        out.println ("<tr>");
        out.println ("<th><code>" + strName + "<code></th>");
        // getParameterValues returns null when the name was not submitted, so that row shows
        // Missing with an empty length cell and N/A for validation.
        if (allValues == null)
        {
          out.println ("<td><font color=red><em>Missing</em></font></td>");
          out.println ("<td></td>");
        }
        else
        {
          out.println ("<td><code>" +
                       HTMLEncoder.encode (allValues[0]) + "<code></td>");
          out.println ("<td align=right><code>" +
                       allValues[0].length () + "<code></td>");
          nStringCount += allValues[0].length ();
        }

        // Only the first value is validated on this row; further values are validated on their own
        // rows below.
        out.println ("<td>" + ((allValues != null) ?
                     validate (varCur, allValues[0]) : "N/A") + "</td>");

        out.print ("<td>");
        switch (varCur.getType ())
        {
          // text field
          case Variable.TYPE_TEXT:
            if (varCur.hasPerlRegExp ())
              out.print ("RegExp: <code>" + strRegExp + "<code>");
            break;

          // select list
          case Variable.TYPE_SELECT:
            out.print ("Select: (");
            String allOptions[] = varCur.getOptions ();
            for (int iCur = 0; iCur < allOptions.length; iCur++)
            {
              if (iCur > 0)
                out.print (",");
              out.print ("<code>" + HTMLEncoder.encode (allOptions[iCur]) + "</code>");
            }
            out.print (")");
            break;

          default:
            out.print ("<blink>Unknown type: " + varCur.getType () +
                       "</blink>");
            break;
        } // switch
        out.println ("</td>");

        out.println ("</tr>");
        // This runs for every declared variable, including missing ones, so their name lengths
        // still count toward the total.
        nParamNamesLengths += strName.length ();

        // Each value after the first gets a row with blank name and description cells, and it adds
        // to both totals.
        if ((allValues != null) && (allValues.length > 1))
        {
          for (int iCur = 1; iCur < allValues.length; iCur++)
          {
            out.println ("<tr>");
            out.println ("<td></td>");
            out.println ("<td><code>" +
                         HTMLEncoder.encode (allValues[iCur]) + "<code></td>");
            out.println ("<td align=right><code>" +
                         allValues[iCur].length () + "<code></td>");
            out.println ("<td>" + validate (varCur, allValues[iCur]) + "</td>");
            out.println ("<td></td>");
            out.println ("</tr>");
            nStringCount += allValues[iCur].length ();
            nParamNamesLengths += strName.length ();
          } // for
        } // if
      } // while
    }

    // show extra parameters
    Enumeration enumParamNames = p_req.getParameterNames ();
    boolean bExtraVars = false;
    // A submitted name counts as extra when hasVariable does not find it in the document. The red
    // heading is written only once, just before the first extra name.
    while ((enumParamNames != null) && enumParamNames.hasMoreElements ())
    {
      String strName = (String) enumParamNames.nextElement ();
      if (!m_docPGI.hasVariable (strName))
      {
        if (!bExtraVars)
        {
          // write extra var heading
          out.println ("<tr bgcolor=red><td colspan=5>Extra Variables</td></tr>");
          bExtraVars = true;
        } // if

        String allValues[] = p_req.getParameterValues (strName);
        // Every value of an extra parameter gets its own row with empty validation cells and adds
        // to both totals.
        for (int iCur = 0; iCur < allValues.length; iCur++)
        {
          // write line
          out.println ("<tr>");
          out.println ("<td><code>" + HTMLEncoder.encode (strName) +
                       "</code></td>");
          out.println ("<td><code>" +
                       HTMLEncoder.encode (allValues[iCur]) + "<code></td>");
          out.println ("<td align=right><code>" +
                       allValues[iCur].length () + "<code></td>");
          out.println ("<td></td>");
          out.println ("<td></td>");
          out.println ("</tr>");
          nStringCount += allValues[iCur].length ();
          nParamNamesLengths += strName.length ();
        } // for
      } // if
    } // while

    // show totals
    out.println ("<tr bgcolor=silver><td colspan=5>Total String Lengths</td></tr>");
    out.println ("<tr>");
    out.println ("<td align=right><code>" +
                 nParamNamesLengths + "<code></td>");
    out.println ("<td></td>");
    out.println ("<td align=right><code>" +
                 nStringCount + "</code></td>");
    out.println ("<td></td>");
    out.println ("<td></td>");
    out.println ("</tr>");

    // finish table
    out.println ("</table>");

    out.println ("<body>");

    // finish
    out.println ("</body></html>");
    // Closing the writer flushes the buffered table to the response stream.
    out.close ();
  } // doPost

  //---------------------------------------------------------------------------

  /** Validate a value based on a variable.
    * @param p_var the Variable to validate against.
    * @param p_strValue the value to validate.
    * @return Yes or an error explanation.
    */
  private String validate (Variable p_var, String p_strValue)
  {
    // The result depends on the variable type. A text variable with a pattern yields Yes or a red
    // No, and a text variable without one yields an empty string. A select variable is checked
    // against its option list, and an unknown type yields a warning.
    switch (p_var.getType ())
    {
      // text field
      case Variable.TYPE_TEXT:
        if (p_var.hasPerlRegExp ())
        {
          // compile
          Pattern patRegExp = null;
          try
          {
            // The pattern is compiled on every call, so a malformed pattern shows its message in
            // each affected cell instead of stopping the page.
            patRegExp = m_regexpCompiler.compile (p_var.getPerlRegExp ());
          }
          catch (MalformedPatternException ex)
          {
            return "Bad RegExp: <code>" + ex.getMessage () + "</code>";
          } // try/catch

          // test
          boolean bResult = m_regexpMatcher.matches (p_strValue, patRegExp);

          // return
          return bResult ? "Yes" : "<font color=red>No</font>";
        } // if
        return "";

      // select list
      case Variable.TYPE_SELECT:
        // Isvalidoption on the variable decides whether the value is one of its allowed options.
        return p_var.isValidOption (p_strValue) ? "Yes" : "<font color=red>No</font>";

      default:
        return "<blink>Unknown type: " + p_var.getType () + "</blink>";
    } // switch
  } // validate

  //---------------------------------------------------------------------------

  /** Get Servlet information.
    * @return servlet information.
    */
  public String getServletInfo ()
  {
    return "com.obralia.pgi.VerifyPGIAPIServlet Information";
  } // getServletInfo

  //------------------------------------------------
  // Attributes
  //------------------------------------------------

  /** Regular expression compiler. */
  private PatternCompiler m_regexpCompiler = new Perl5Compiler ();

  /** Regular expression matcher. */
  private PatternMatcher m_regexpMatcher = new Perl5Matcher ();
  
} // class VerifyPGIAPIServlet
