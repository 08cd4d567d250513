/*
 * Wraps a log entry's parsed parameters, timestamp and order number as a Requester, setting the
 * inherited fields directly. Error messages build up in one buffer: the second logError also adds
 * a stack trace. getLog and getErrors both return that buffer's text.
 */
package com.obralia.pgi.op;

import com.obralia.util.http.ParameterSet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class LogEntryRequest
extends Requester
{
	public LogEntryRequest(ParameterSet params, Date dateTStamp, String strOrderNumber)
	{
		m_psetParams = params;
		// A log entry holds no CGI variables or headers, so these inherited fields stay null.
		m_psetCGIs = null;
		m_psetHeaders = null;
		m_dateTStamp = dateTStamp;
		m_strOrderNumber = strOrderNumber;
	}

	public void		logError(String strError)
	{
		m_bufErrors.append(strError);
		m_bufErrors.append("\n");
	}

	public void		logError(String strError, Throwable ex)
	{
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		// The stack trace is written through a PrintWriter into a StringWriter, so it can be
		// appended as text after the message.
		ex.printStackTrace(out);
		out.close();

		m_bufErrors.append(strError);
		m_bufErrors.append("\n");
		m_bufErrors.append(sw.toString());
		m_bufErrors.append("\n");
	}

	public String	getLog()
	{
		return m_bufErrors.toString();
	}

	public String	getErrors()
	{
		return m_bufErrors.toString();
	}

	public String	getOrderNumber()
	{
		return m_strOrderNumber;
	}

	/*************************************************************************************************************/

	private StringBuffer m_bufErrors = new StringBuffer();
	private String m_strOrderNumber;
}
