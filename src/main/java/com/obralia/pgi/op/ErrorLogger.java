/*
 * Collects the error text for one servlet request in two in-memory logs, one internal and one for
 * the merchant, and emails each non-empty log when close is called. The constructor reads the
 * merchant address from the request and uses it wherever the to or from address is missing. log
 * writes to the servlet log and the internal buffer, while logMerchant writes to the servlet log
 * and the merchant buffer. close sends the internal log first and then the merchant log, each
 * through emailErrors, which tries the SMTP servers in list order. The gateway, merchant and order
 * numbers set beforehand appear in the subject, headers and body.
 */
package com.obralia.pgi.op;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;

public class ErrorLogger
{

	/** 
	*	To construct an ErrorLogger.
	*	@param servlet This is needed to write to the servlet log, in case the errorLogger itself has problems.
	*	@param request Used to find the merchant email address and the server name.
	*	@param emailTo Use this address rather than 'Merchant_Online_Email' to send internal error to.
	*	@param emailFrom Use this address rather than 'Merchant_Online_Email' to send internal error from.
    *   @param lstSMTPServer List of SMTP servers to try (in order).
	**/
	public ErrorLogger(GenericServlet servlet, ServletRequest request, InternetAddress emailTo, InternetAddress emailFrom, List lstSMTPServer)
	{
		m_servlet = servlet;
		m_request = request;
		m_emailTo = emailTo;
		m_emailFrom = emailFrom;
		
		m_lstSMTPServer = lstSMTPServer;
	
		// These placeholders appear in the email if the matching setter is never called.
		m_strGateway = "?Gateway?";
		m_strMerchantNo = "?MerchantNo?";
		m_strOrderNo = "?OrderNo?";
	
		String s = request.getParameter("Merchant_Online_Email");
		if (s == null)
			s = "";
		// Only the first address of a comma separated list is used.
		int iComma = s.indexOf(',');
		if (iComma != -1)
		{
			s = s.substring(0, iComma);
		}
		
		// If the address cannot be parsed, m_emailToMerchant stays null and merchant mail has no
		// valid recipient.
		try
		{
			m_emailToMerchant = new InternetAddress(s);
		}
		catch (AddressException ae)
		{
			m_emailToMerchant = null;
		}
		
		// Explicit addresses take priority. A missing to or from address falls back to the
		// merchant address, which may itself be null.
		if (m_emailTo == null)
			m_emailTo = m_emailToMerchant;
		if (m_emailFrom == null)
			m_emailFrom = m_emailToMerchant;
	}
	
	/** 
	*	Used to set the gateway for inclusion in the error email.
	*	@param s Name of the gateway.
	**/
	public void setGateway(String s)
	{ m_strGateway = s; }
	
	/** 
	*	Used to set the merchant number for inclusion in the error email.
	*	@param s Merchant number.
	**/
	public void setMerchantNumber(String s)
	{ m_strMerchantNo = s; }
	
	/** 
	*	Used to set the order number for inclusion in the error email.
	*	@param s Order number.
	**/
	public void setOrderNumber(String s)
	{ m_strOrderNo = s; }
	
	
	/**
	*	Logs a string, also sends it to the servlet log.
	*	@param s String to be logged.
	**/
	public void log(String s)
	{
		// The servlet log gets the text at once, but the buffered copy is only emailed when close
		// runs.
		m_servlet.log(s);
		m_prntLog.println(s);
	}
	
	/**
	*	Logs a string and exception, also sends it to the servlet log.
	*	@param s String to be logged.
*		@param t Exception to print the stack trace for.
	**/
	public void log(String s, Throwable t)
	{
		// The stack trace ends up in both the servlet log and the internal buffer that gets
		// emailed.
		m_servlet.log(s, t);
		m_prntLog.println(s);
		t.printStackTrace(m_prntLog);
	}
	
	/**
	*	Logs a string, also sends it to the servlet log. The text will also be added to the log send to the merchant.
	*	@param s String to be logged.
	**/
	public void logMerchant(String s)
	{
		// Merchant text is kept apart from the internal log, so it never appears in the internal
		// email.
		m_servlet.log(s);
		m_prntMerchantLog.println(s);
	}
	
	/**
	*	Logs a string and exception, also sends it to the servlet log. The string and the stack trace will
*	also be added to the log send to the merchant.
	*	@param s String to be logged.
*		@param t Exception to print the stack trace for.
	**/
	public void logMerchant(String s, Throwable t)
	{
		m_servlet.log(s, t);
		m_prntMerchantLog.println(s);
		t.printStackTrace(m_prntMerchantLog);
	}
	
	/** 
	*	Gives the contents of the internal error log file, contains only messages for the ecBuilder development team.
	**/
	public String getLog()
	{
		// The PrintWriter is flushed before the StringWriter is read, so the returned text holds
		// every line logged so far.
		m_prntLog.flush();
		m_wrtrLog.flush();
	
		return m_wrtrLog.toString();
	}
	
	/** 
	*	Gives the contents of the merchant error log file, will be sent to the merchant when the log is closed.
	**/
	public String getMerchantLog()
	{
		m_prntMerchantLog.flush();
		m_wrtrMerchantLog.flush();
	
		return m_wrtrMerchantLog.toString();
	}
	
	/**
	*	Closes the log. Must be called when done with the ErrorLogger
	**/
	public void close()
	{
		// Each writer is closed before its text is read, and an empty log sends no email. Nothing
		// logged after close is ever sent.
		try
		{
			m_prntLog.close();
			m_wrtrLog.close();
			String strLog = m_wrtrLog.toString();
			
			if (strLog.length() > 0)
				emailErrors(strLog, TO_ECBUILDER);
			
			m_prntMerchantLog.close();
			m_wrtrMerchantLog.close();
			strLog = m_wrtrMerchantLog.toString();
			
			if (strLog.length() > 0)
				emailErrors(strLog, TO_MERCHANT);
		}
		catch (IOException ioe)
		{
			// An IOException while closing skips the steps that remain, so the merchant log may go
			// unsent. The stack trace is written to the servlet log instead.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ioe.printStackTrace(pw);
			pw.flush();
			sw.flush();
			
			m_servlet.log("ErrorLogger Exception: " + ioe.getMessage() + "; " + sw);
		}
		
		// A null m_wrtrLog marks the logger as closed. finalize tests for it so that close does
		// not run twice.
		m_wrtrLog = null;
		m_wrtrMerchantLog = null;
	}

	/**
	 * Tries each SMTP host in list order and stops after the first success. On a
	 * MessagingException it follows the getNextException chain. Only a SocketException or
	 * UnknownHostException moves on to the next host, and any other cause ends the attempts.
	 * Example: with hosts [a, b], if a fails with a wrapped UnknownHostException then b is tried,
	 * and if b fails for any other reason nothing more is sent. An empty list sends nothing, and
	 * the entries must be Strings.
	 */
	private void emailErrors(String strLog, int iDestination)
	{
		Iterator i = m_lstSMTPServer.iterator();
		while (i.hasNext())
		{
			String s = (String) i.next();
			try
			{
				emailErrorsWithServer(s, strLog, iDestination);
				break;
			}
			catch (MessagingException me)
			{
				m_servlet.log("ErrorLogger MessagingException: ", me);
				
				Exception e = me.getNextException();
				// After this loop, e is the first cause in the chain that is not a
				// MessagingException, or null.
				while ((e != null) && (e instanceof MessagingException))
					e = ((MessagingException) e).getNextException();
				
				// Only connection problems are worth retrying with another server.
				if (e instanceof SocketException || e instanceof UnknownHostException )
				{
					if (i.hasNext())
					{
						m_servlet.log("ErrorLogger: Trying next SMTP server...");
					}
					else
					{
						m_servlet.log("ErrorLogger: No more SMTP servers to try!");
						break;
					}
				}
				else
					break;
			}
		}
	}
	
	/**
	 * Builds one message for the given destination and sends it through the named host. Each call
	 * creates a new mail Session whose only property is mail.smtp.host.
	 */
	private void emailErrorsWithServer(String strSMTPServer, String strLog, int iDestination) throws MessagingException
	{
		try
		{
			Properties props = new Properties();
	
	 		props.put("mail.smtp.host", strSMTPServer);

			Session mailSession = Session.getInstance(props, null);
		    
			// create a message
		    Message msg = new MimeMessage(mailSession);
		
			String strSubject;
			// Any destination other than TO_MERCHANT goes to m_emailTo, with a subject such as
			// "Servlet Error: G/123/456" built from gateway, merchant and order numbers.
			switch (iDestination)
			{
				case TO_MERCHANT :
					msg.setRecipient(Message.RecipientType.TO, m_emailToMerchant);
					strSubject = "Invalid Digital Certificate";
					break;
					
				default :
					msg.setRecipient(Message.RecipientType.TO, m_emailTo);
					strSubject = "Servlet Error: " + m_strGateway + "/" + m_strMerchantNo + "/" + m_strOrderNo;
					break;
			}
			
			msg.setFrom(m_emailFrom);
			msg.setSubject(strSubject);
			msg.setSentDate(new Date());
			
			msg.setText(createMessageBody(strLog, iDestination));
			
			// These extra headers repeat the server name, gateway, order number and servlet info
			// outside the body.
			msg.addHeader("X-Obralia-PGI-Server", m_request.getServerName());
			msg.addHeader("X-Obralia-PGI-PG", m_strGateway);
			msg.addHeader("X-Obralia-PGI-Order", m_strOrderNo);
			msg.addHeader("X-Obralia-PGI-Type", "Error");
			msg.addHeader("X-Obralia-PGI-Info", m_servlet.getServletInfo());
			
			Transport.send(msg);
			
			m_servlet.log("ErrorLogger: email sent to: " + m_emailTo);
		}
		catch (SendFailedException sfe)
		{
			// A SendFailedException with no address detail is rethrown so that emailErrors can
			// inspect its cause. If any address array is present, each address is only logged and
			// the failure counts as handled, so no other host is tried.
			Address[] aaInvalid = sfe.getInvalidAddresses();
			Address[] aaValidUnsent = sfe.getValidUnsentAddresses();
			Address[] aaValidSent = sfe.getValidSentAddresses();
			
			if (aaInvalid == null && aaValidUnsent == null && aaValidSent == null)
				throw sfe;
			
			m_servlet.log("ErrorLogger SendFailedException: " + sfe);
			
			if (aaInvalid != null)
			{
				for (int i = 0; i < aaInvalid.length; i++)
					m_servlet.log("ErrorLogger Invalid Address: " + aaInvalid[i].toString());
			}
			
			if (aaValidUnsent != null)
			{
				for (int i = 0; i < aaValidUnsent.length; i++)
					m_servlet.log("ErrorLogger Valid Unsent Address: " + aaValidUnsent[i].toString());
			}
			
			if (aaValidSent != null)
			{
				for (int i = 0; i < aaValidSent.length; i++)
					m_servlet.log("ErrorLogger Valid Sent Address: " + aaValidSent[i].toString());
			}
		}
	}
	
	/** Make sure the log is closed as the variable built up as we go along.
	**/
	protected void finalize() throws Throwable
	{
		// Runs close only if it has not already run, so unsent logs are emailed if the garbage
		// collector finalizes the object.
		if (m_wrtrLog != null)
			close();
		
		super.finalize();
	}
	
	/**
	 * Merchant mail gets a fixed notice about an expired certificate, then the order number and
	 * the log. Every other destination gets the server, servlet info, merchant and order numbers,
	 * a "---" divider and then the log.
	 */
	protected String createMessageBody(String strLog, int iDestination)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, false);
		
		switch (iDestination)
		{
			case TO_MERCHANT :
			{
				pw.println("Dear ecBuilder Customer,");
				pw.println();
				pw.println("This message has been sent to inform you that the email client digital");
				pw.println("certificate that you use with your ecBuilder generated");
				pw.println("website has expired.");
				pw.println();
				pw.println("Until this situation is corrected, ecPlace Services will forward your");
				pw.println("ecBuilder generated orders using only simple encryption, and you will");
				pw.println("continue to receive this message each time a new order is created.");
				pw.println();
				pw.println("For more information please check these documents:");
				pw.println("- Updating your digital certificate (Basic instructions for renewing");
				pw.println("  the certificate on your system):");
				pw.println("  http://support.vendor.example/scripts/support.cfg/php.exe/enduser/std_adp.php?p_refno=020403-000005");
				pw.println("- How to renew your digital certificate in (Detailed instructions on");
				pw.println("  updating ecBuilder with a new digital certificate):");
				pw.println("  http://support.vendor.example/scripts/support.cfg/php.exe/enduser/std_adp.php?p_refno=020404-000000");
				pw.println();
				pw.println("Details:");
				pw.println("Order Number   : " + m_strOrderNo);
				pw.println();
				pw.println(strLog);
				break;
			}
			default:
			{
				pw.println("Server         : " + m_request.getServerName());
				pw.println("Servlet Info   : " + m_servlet.getServletInfo());
				pw.println("Merchant Number: " + m_strMerchantNo);
				pw.println("Order Number   : " + m_strOrderNo);
				pw.println();
				pw.println("---");
				pw.println();
				pw.println(strLog);
				break;
			}
		}
		
		pw.flush();
		
		return sw.toString();
	}
	
	/**
	 * Destination codes passed from close to emailErrors. Only TO_MERCHANT is tested by value, and
	 * any other value is treated as the internal destination.
	 */
	protected static final int TO_ECBUILDER = 1;
	protected static final int TO_MERCHANT = 2;
	
	protected GenericServlet m_servlet;
	protected ServletRequest m_request;
	protected InternetAddress m_emailTo;
	protected InternetAddress m_emailToMerchant;
	protected InternetAddress m_emailFrom;
	protected List m_lstSMTPServer;
	
	protected String m_strGateway;
	protected String m_strMerchantNo;
	protected String m_strOrderNo;
	
	/**
	 * Each log is a StringWriter inside a PrintWriter without auto-flush. getLog, getMerchantLog
	 * and close flush or close the writers before reading them.
	 */
	protected StringWriter m_wrtrLog = new StringWriter();
	protected PrintWriter m_prntLog = new PrintWriter(m_wrtrLog, false);
	
	protected StringWriter m_wrtrMerchantLog = new StringWriter();
	protected PrintWriter m_prntMerchantLog = new PrintWriter(m_wrtrMerchantLog, false);
}
