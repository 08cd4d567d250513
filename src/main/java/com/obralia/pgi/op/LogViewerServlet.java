/*
 * Serves a browsable view of the configured log folder over HTTP, open only to client addresses
 * allowed by the parameters that init loads from an INI file. doGet resolves the path info against
 * the log folder and rejects paths outside it. It then lists a folder, lists a log file's entries,
 * shows one entry, or rebuilds that entry as a MEC file and emails it. Log files hold two-line
 * entries, a date line followed by a query-string line, addressed by zero-based position through
 * the index parameter. The entry page posts back with email and format to trigger mailing.
 */
package com.obralia.pgi.op;

import com.obralia.util.HTMLEncoder;
import com.obralia.util.http.ParameterSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class LogViewerServlet
	extends HttpServlet
{
	/**
	 *  Gets the servlet properties and loads the parameters from the .ini file.
	 * @exception	ServletException
	 *
	 */
	public void init (ServletConfig config)
		throws ServletException
	{
		// super.init must run first so that getInitParameter and getServletContext below can reach
		// the configuration.
		super.init (config);

		// Gets the name of the .ini file from the servlet properties
		String strINIFile = getInitParameter(PARAM_INI);
		// Falls back to the context-wide parameter of the same name when the servlet itself does
		// not define one.
		if (strINIFile == null)
			strINIFile = getServletContext().getInitParameter(PARAM_INI);

		m_params = new OPParametersBean();
		try
		{
			m_params.loadFromINI(strINIFile, INI_SECTION);
		}
		catch (Exception ex)
		{
			// A load failure is only logged, so init still succeeds and the servlet runs with the
			// bean as it stands after the failed load.
			log("Cannot read INI file: " + ex);
		}
	}


	/**
	 *  Method called when the servlet gets called from a client web browser in POST mode.
	 *	It calls the doGet method, since it's the same behaviour.
	 *
	 * @param   req  Servlet request.
	 * @param   res  Servlet response.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		doGet(req, res);
	}


	/**
	 *  Method called when the servlet gets called from a client web browser in GET mode.
	 *
	 * @param   request  Servlet request.
	 * @param   response  Servlet response.
	 */
	public void doGet (HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException
  	{
  		// Check authorized addresses.
  		if (!m_params.hasAccess(request.getRemoteAddr()))
  		{
  			// Clients without access get the same 404 as a path that resolves outside the log
  			// folder.
  			response.sendError(response.SC_NOT_FOUND);
	  		return;
  		}

	    File fFile;

	    if (request.getPathInfo() != null)
	    {
	    	// Path info such as /sub/a.log is taken relative to the log folder. Segments like ..
	    	// could climb out of it, which isInsideFolder checks after canonicalizing.
	    	fFile = new File(m_params.getLogFolder(), request.getPathInfo());
	    	if (!isInsideFolder(m_params.getLogFolder(), fFile))
	    	{
	    		response.sendError(response.SC_NOT_FOUND);
	    		return;
	    	}
	    }
	    else
	    	fFile = m_params.getLogFolder();

		// A missing path inside the folder gets an HTML page naming it, not an error status.
		if (!fFile.exists())
		{
		    response.setContentType ("text/html");
			PrintWriter out = new PrintWriter (response.getOutputStream());

		    out.println ("<html>");
			out.println ("<head><title>LogViewerServlet</title></head>");
			out.println ("<body>");
			out.println ("<h1>Log File Viewer</h1>");
			out.println ("<p>File does not exist: <code>" + HTMLEncoder.encode(fFile.getAbsolutePath()) + "</code>");
			out.println ("</body></html>");
			out.close();
  		}
  		else if (fFile.isDirectory())
  			showFolder(request, response, fFile);
  		else
  		{
  			// An email parameter means mail the MEC for the entry at index. Without it, index
  			// selects one entry to show, and with neither the whole file is listed.
  			String strIndex = request.getParameter("index");
  			String strEmail = request.getParameter("email");
  			if (strEmail == null)
  			{
	  			if (strIndex == null)
	  				showLogFile(request, response, fFile);
	  			else
	  				showLogFileEntry(request, response, fFile, strIndex);
  			}
  			else
  				emailMEC(request, response, fFile, strIndex, strEmail);
  		}
    }

    /**
     * Lists the folder's children as links made by appending each name to the request URI, with
     * directories in bold and each row showing the last-modified time.
     */
    protected void showFolder(HttpServletRequest request, HttpServletResponse response, File fFile)
    	throws IOException
    {
	    response.setContentType ("text/html");
		PrintWriter out = new PrintWriter (response.getOutputStream());

	    out.println ("<html>");
		out.println ("<head><title>LogViewerServlet</title></head>");
		out.println ("<body>");
		out.println ("<h1>Log File Viewer</h1>");

		out.println ("<p>Showing folder: <code>" + HTMLEncoder.encode(fFile.getAbsolutePath()) + "</code>");
		out.println ("<table>");
		/* Get list of files in Folder */
		File[] fList = fFile.listFiles();
		for (int i = 0; i < fList.length; i++)
		{
			// The HTML-encoded name serves as both the end of the link target and the link text.
			String strFile = HTMLEncoder.encode(fList[i].getName());
			String strURI = request.getRequestURI();
			// The slash keeps names from being joined onto the last segment: /viewer/logs plus
			// a.log gives /viewer/logs/a.log, not /viewer/logsa.log.
			if (!strURI.endsWith("/"))
				strURI += "/";

			// write out another row for our table
			out.print ("<tr><td><code><a href=\"");
			out.print (strURI + strFile + "\">");
			if (fList[i].isDirectory())
				out.print("<strong>" + strFile + "</strong>");
			else
				out.print(strFile);
			out.print("</a></code></td><td>");
			out.print(new Date(fList[i].lastModified()).toString());
			out.println("</td></tr>");
		}
		out.println("</table>");


		out.println ("</body></html>");
		out.close();
    }

    /**
     * Reads entries two lines at a time, numbering them from 0. Each row links to ?index=n and
     * shows the entry's SafeSalesOrderNumber and date line.
     */
    protected void showLogFile(HttpServletRequest request, HttpServletResponse response, File fFile)
    	throws IOException
    {
    	BufferedReader	inLog = new BufferedReader(new FileReader(fFile));
    	String strURI = request.getRequestURI();

		response.setContentType ("text/html");
		PrintWriter out = new PrintWriter (response.getOutputStream());

	    out.println ("<html>");
		out.println ("<head><title>LogViewerServlet</title></head>");
		out.println ("<body>");
		out.println ("<h1>Log File Viewer</h1>");
 		out.println ("<p>Showing log file: <code>" + HTMLEncoder.encode(fFile.getAbsolutePath()) + "</code>");

		// Each log entry takes two lines: the date and the query string
		String strLine1 = inLog.readLine();
		String strLine2 = inLog.readLine();
		int nIndex = 0;


		out.println ("<table>");
		// A final odd line without its query-string partner is never shown.
		while (strLine1 != null && strLine2 != null)
		{
			// parseQueryString yields a Hashtable of String arrays, and getSafeParam turns a
			// missing key into an empty string.
			String strOrderNumber = getSafeParam(HttpUtils.parseQueryString(strLine2), "SafeSalesOrderNumber");

			out.print("<tr>");
			out.print("<td><a href=\"" + strURI + "?index=" + nIndex + "\">" + HTMLEncoder.encode(strOrderNumber) + "</a></td>");
			out.print("<td><a href=\"" + strURI + "?index=" + nIndex + "\">" + HTMLEncoder.encode(strLine1) + "</a></td>");
			out.println("</tr>");

			strLine1 = inLog.readLine();
			strLine2 = inLog.readLine();
			nIndex++;
		}
		inLog.close();
		out.println ("</table>");

		out.println ("</body></html>");
		out.close();
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * check. A null base is replaced by the current directory.
     */
    private static boolean isInsideFolder(File fBase, File fFile)
    	throws IOException
    {
    	String strBase = (fBase != null ? fBase : new File("")).getCanonicalPath();
    	String strPath = fFile.getCanonicalPath();
    	// The folder itself counts as inside, so path info of / still shows the root listing.
    	if (strPath.equals(strBase))
    		return true;
    	// The trailing separator stops a sibling passing as inside: /logs2/x does not start with
    	// /logs/, though it does start with /logs.
    	if (!strBase.endsWith(File.separator))
    		strBase += File.separator;
    	return strPath.startsWith(strBase);
    }

    /**
     * Returns the first value stored for the key, or an empty string when the key is absent or has
     * no values, so callers can encode the result without a null check.
     */
    private String getSafeParam(Hashtable htValues, String strParam)
    {
		String strValues[] = (String[])htValues.get(strParam);
		if (strValues == null || strValues.length == 0)
			return "";
		else
			return strValues[0];
    }

    /**
     * Skips entries until the requested index, then shows the order number, date and every
     * parameter with its values. A form follows that posts index, email and format back to this
     * URI, which doGet routes to emailMEC.
     */
    protected void showLogFileEntry(HttpServletRequest request, HttpServletResponse response, File fFile, String strIndex)
    	throws IOException
    {
    	BufferedReader	inLog = new BufferedReader(new FileReader(fFile));

		response.setContentType ("text/html");
		PrintWriter out = new PrintWriter (response.getOutputStream());

	    out.println ("<html>");
		out.println ("<head><title>LogViewerServlet</title></head>");
		out.println ("<body>");
	    out.println ("<h1>Log File Viewer</h1>");
		out.println ("<p>Showing log file: <code>" + HTMLEncoder.encode(fFile.getAbsolutePath()) + "</code>");
		out.println ("<p>Order index: " + HTMLEncoder.encode(strIndex));

		String strLine1 = inLog.readLine();
		String strLine2 = inLog.readLine();
		// The index counts down once per skipped entry. A negative or too-large index never meets
		// zero before the end of the file, so only the page header is shown.
		int nIndex = Integer.parseInt(strIndex);


		while (strLine1 != null && strLine2 != null)
		{
			if (nIndex == 0)
			{
				Hashtable htValues = HttpUtils.parseQueryString(strLine2);
				String strOrderNumber = getSafeParam(htValues, "SafeSalesOrderNumber");
				String strMerchantEmail = getSafeParam(htValues, "Merchant_Online_Email");

				out.println ("<p>Order Number: " + HTMLEncoder.encode(strOrderNumber));
				out.println ("<p>Date: " + HTMLEncoder.encode(strLine1));

				Enumeration enumParams = htValues.keys();
				out.println ("<table border=1>");
				while (enumParams.hasMoreElements())
				{
					// Each param can have one or more values
					String strParam = (String)enumParams.nextElement();
					String strValues[] = (String[])htValues.get(strParam);
					for (int i = 0; i < strValues.length; i++)
					{
						out.print("<tr>");

						if (i == 0)
						{
							// A parameter with several values gets one name cell spanning all its
							// rows. For 3 values, the first row prints the name with rowspan=3 and
							// the next two rows print only value cells.
							if (strValues.length == 1)
								out.print("<td>");
							else
								out.print("<td rowspan=" + strValues.length + ">");

							out.print(HTMLEncoder.encode(strParam) + "</td>");
						}
						out.print("<td><code>" + HTMLEncoder.encode(strValues[i]) + "</code></td>");
						out.println("</tr>");
					}
				}
				out.println ("</table>");

				out.println("<hr>");
				out.println("<form method=post action=\"" + request.getRequestURI() + "\">");
				out.println("<input type=hidden name=index value=\"" + strIndex + "\">");
				out.println("<p>If you want to generate a MEC file for this log entry then enter");
				out.println("a comma separated list of emails below and hit <strong>Email MEC</strong>.");
				out.println("By default the merchant email(s) are there.");
				// The recipient field is pre-filled with the entry's Merchant_Online_Email value,
				// or left empty when the entry has none.
				out.println("<p>Email list: <input type=text name=email value=\"" + HTMLEncoder.encode(strMerchantEmail) + "\" size=50><br>");
				out.println("Format:<select name=format>"
					+ "<option value=plain selected>Plain text"
					+ "<option value=compressed>Compressed"
					+ "<option value=encrypted>Encrypted</select><br>");
				out.println("<p><input type=submit value=\"Email MEC\">");
				out.println("</form>");

				// Stops reading once the entry is shown; the reader is closed after the loop.
				break;
			}
			else
			{
				// Each skipped entry uses up both of its lines and brings the countdown one step
				// closer to zero.
				strLine1 = inLog.readLine();
				strLine2 = inLog.readLine();
				nIndex--;
			}
		}
		inLog.close();

		out.println ("</body></html>");
		out.close();
    }

    /**
     * Splits on commas only and passes each token as it stands to InternetAddress, which throws
     * AddressException on a malformed address. StringTokenizer skips empty tokens, so a,,b gives
     * two addresses, and an empty list gives a zero-length array.
     */
    protected InternetAddress[] parseCommaEmailList(String strList)
    	throws AddressException
    {
		StringTokenizer tokens = new StringTokenizer(strList, ",");
		int nCount = tokens.countTokens();
		InternetAddress emailsList[] = new InternetAddress[nCount];
		for (int i = 0; i < nCount; i++)
		{
			String strEmail = tokens.nextToken();
			emailsList[i] = new InternetAddress(strEmail);
		}

		return emailsList;
    }

    /**
     * Finds the entry the same way showLogFileEntry does and rebuilds a LogEntryRequest from its
     * query string and date. It builds the MEC bytes in the requested format and mails them as an
     * attachment, reporting the outcome on the page.
     */
    protected void emailMEC(HttpServletRequest request, HttpServletResponse response, File fFile, String strIndex, String strEmailList)
    	throws IOException
    {
    	String strFormat = request.getParameter("format");

    	BufferedReader	inLog = new BufferedReader(new FileReader(fFile));

    	response.setContentType ("text/html");
		PrintWriter out = new PrintWriter (response.getOutputStream());

		out.println ("<html>");
		out.println ("<head><title>Email MEC</title></head>");
		out.println ("<body>");
		out.println ("<h1>Email MEC</h1>");

		String strLine1 = inLog.readLine();
		String strLine2 = inLog.readLine();
		int nIndex = Integer.parseInt(strIndex);

		while (strLine1 != null && strLine2 != null)
		{
			if (nIndex == 0)
			{
				try
				{
					ParameterSet psetCGI = new ParameterSet(strLine2);
					String strOrderNumber = psetCGI.getParam("SafeSalesOrderNumber", "");
					Date dateTStamp;
					try
					{
						// SimpleDateFormat is not thread-safe and this instance is shared by every
						// request, so parsing is serialized on it.
						synchronized (s_fmtDate)
						{
							dateTStamp = s_fmtDate.parse(strLine1);
						}
					}
					catch (ParseException ex)
					{
						// An unparsable date line falls back to the current time rather than
						// stopping the send.
						dateTStamp = new Date();
					}
					LogEntryRequest logreq = new LogEntryRequest(psetCGI, dateTStamp, strOrderNumber);
					byte[] arOutput;

					// Any format other than compressed or encrypted produces the plain MEC text.
					if (strFormat.equals("compressed"))
						arOutput = MECFile.createCompressedMECFile(logreq);
					else if (strFormat.equals("encrypted"))
						arOutput = MECFile.createEncryptedMECFile(logreq, null, false);
					else
						arOutput = MECFile.createMECFile(logreq).getBytes();

					// If there were errors creating MEC file then show them.
					String strErrors = logreq.getErrors();
					// Errors that logreq collected while the MEC was built are shown here and also
					// appended to the mail body below.
					if (strErrors.length() > 0)
					{
						out.println ("<p>Requester Errors:");
						out.println ("<pre>" + HTMLEncoder.encode(strErrors) + "</pre>");
					}


			        // Prepare mail session
					Properties mailProps = new Properties();
					// Only the first configured SMTP server is used.
					mailProps.put("mail.smtp.host", m_params.getSMTPServerList().get(0));

        			// Create new Session
        			Session mailSession = Session.getDefaultInstance(mailProps, null);

        			// Build new mail message
        			MimeMessage newMessage = new MimeMessage(mailSession);
			        newMessage.setSubject("MEC file");
        			newMessage.setSentDate(new Date());
	        		// A malformed recipient raises AddressException from parseCommaEmailList,
	        		// which the generic catch below reports.
	        		newMessage.setRecipients(Message.RecipientType.TO, parseCommaEmailList(strEmailList));
        			newMessage.setFrom(m_params.getServiceEmail());

					Multipart multi = new MimeMultipart();
			        MimeBodyPart mbpText = new MimeBodyPart();
	    		    MimeBodyPart mbpAttach = new MimeBodyPart();
	    		    StringBuffer buffer = new StringBuffer("MEC File copy.\n");
	    		    buffer.append("Order Number: " + strOrderNumber + "\n");
	    		    buffer.append("Format: " + strFormat + "\n");
	    		    buffer.append("Date: " + strLine1 + "\n\n\n");
	        		buffer.append(strErrors);
    		    	mbpText.setText(buffer.toString());

	    			// Add MEC file as attachment
    				DataHandler dhAttach = new DataHandler(new ByteArrayDataSource(arOutput, "application/x-mel"));
    				mbpAttach.setDataHandler(dhAttach);
    				// The attachment is named after the order number, so order 1234 gives
    				// 1234.mec.
    				mbpAttach.setFileName(strOrderNumber + ".mec");

				    multi.addBodyPart(mbpText);
	    		    multi.addBodyPart(mbpAttach);
	        		newMessage.setContent(multi);

					// Transport.send throws SendFailedException when some or all recipients cannot
					// be delivered to.
					Transport.send(newMessage);

					out.println("<p>Email with MEC attachment sent properly.");
				}
				catch (SendFailedException ex)
				{
		        	out.println ("Send message Exception: <pre>" + HTMLEncoder.encode(ex.toString()) + "</pre>");
    		    	// The exception sorts addresses into invalid, valid but unsent, and sent; each
    		    	// group is printed only when the exception provides it.
    		    	Address addrInvalid[] = ex.getInvalidAddresses();
    		    	Address addrValidUnsent[] = ex.getValidUnsentAddresses();
    		    	Address addrValidSent[] = ex.getValidSentAddresses();

					if (addrInvalid != null)
					{
						out.println("<p>Invalid address(es):<ul>");
						for (int i = 0; i < addrInvalid.length; i++)
							out.println("<li>" + HTMLEncoder.encode(addrInvalid[i].toString()));
						out.println("</ul>");
					}
					if (addrValidUnsent != null)
					{
						out.println("<p>Valid Unsent Address(es):<ul>");
						for (int i = 0; i < addrValidUnsent.length; i++)
							out.println("<li>" + HTMLEncoder.encode(addrValidUnsent[i].toString()));
						out.println("</ul>");
					}
					if (addrValidSent != null)
					{
						out.println("<p>Valid Sent Address(es):<ul>");
						for (int i = 0; i < addrValidSent.length; i++)
							out.println("<li>" + HTMLEncoder.encode(addrValidSent[i].toString()));
						out.println("</ul>");
					}
				}
				catch (Exception ex)
				{
		        	// String.valueOf keeps a null message from failing here; the page shows the
		        	// word null instead.
		        	out.println ("<p>Exception: <pre>" + HTMLEncoder.encode(String.valueOf(ex.getMessage())) + "</pre>");
		     	}

				// Only the matching entry is handled; the loop ends here whether sending worked or
				// not.
				break;
			}
			else
			{
				strLine1 = inLog.readLine();
				strLine2 = inLog.readLine();
				nIndex--;
			}
		}
		inLog.close();

		out.println ("</body></html>");
		out.close();
   	}

	/**
	 *  Returns info about this servlet.
	 * @return  String.
	 */
	public String getServletInfo()
	{
		// VERSION starts with a space, so the result reads as the name followed by the version
		// number.
		return "LogViewerServlet" + VERSION;
	}
	
	/****************************************************************************/

	protected OPParametersBean	m_params;

	// Servlet version
	private static final String VERSION		= " 0.8";

	/**
	 * The pattern has the same layout as the text Date.toString() produces.
	 */
	private static DateFormat	s_fmtDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");

	// Ini file constants
	private static final String INI_SECTION		= "PGI-OrderProcessor";

	// Servlet params
	private static final String PARAM_INI		= "INIFile";
}
