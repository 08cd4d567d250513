/*
 * An IOException that records why a certificate could not be fetched: the caller's message, a
 * response code and, through the longer constructors, the URL, response message, content type and
 * local file involved. The two shorter constructors delegate to the full ones with the notify flag
 * set to false. getMessage rebuilds its text from the stored fields instead of using the
 * superclass message, and the notify flag decides how much detail that text includes.
 */
package com.obralia.pgi.op;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class CertificateFetchException
	extends
		IOException
{
	
    public CertificateFetchException(String strMessage, int respCode)
	{
		this(strMessage, respCode, false);
	}
	
	public CertificateFetchException(String strMessage, int respCode, boolean fNotifyCertificateHolder)
	{
		// Only the code is appended to the superclass text, so message "Fetch failed" with code
		// 404 gives "Fetch failed[404]".
		super(strMessage + "[" + respCode + "]");
		
		m_strMessage = strMessage;
		m_urlCert =  null;
		m_nRespCode = respCode;
		m_strRespMsg = null;
		m_strContType = null;
		m_fileCert = null;
		
		m_bNotifyCertificateHolder = fNotifyCertificateHolder;
	}

	public CertificateFetchException(String strMessage, URL urlCert, int respCode, String respMsg, String contType, File fileCert) 
    {
		this(strMessage, urlCert, respCode, respMsg, contType, fileCert, false);
	}
	
	public CertificateFetchException(String strMessage, URL urlCert, int respCode, String respMsg, String contType, File fileCert, boolean fNotifyCertificateHolder) 
    {
		// String concatenation writes a null respMsg or contType here as the text "null", whereas
		// getMessage skips null fields.
		super(strMessage + "[" + respCode + "," + respMsg + "," + contType + "]");
		
		m_strMessage = strMessage;
		m_urlCert =  urlCert;
		m_nRespCode = respCode;
		m_strRespMsg = respMsg;
		m_strContType = contType;
		m_fileCert = fileCert;

		m_bNotifyCertificateHolder = fNotifyCertificateHolder;
	}

	public String getMessage()
	{
		StringBuffer sbMessage = new StringBuffer(m_strMessage);
		sbMessage.append(ENDL);
		
		// When the holder is to be notified, the result is only the caller's message plus one line
		// separator. Otherwise the code and every non-null detail follow, one per line, with the
		// file path last and no separator after it.
		if (!m_bNotifyCertificateHolder)
		{
			sbMessage.append(m_nRespCode);
			sbMessage.append(ENDL);
			if (m_strRespMsg != null)
			{
				sbMessage.append(m_strRespMsg);
				sbMessage.append(ENDL);
			}
			if (m_strContType != null)
			{
				sbMessage.append(m_strContType);
				sbMessage.append(ENDL);
			}
			if (m_urlCert != null)
			{
				sbMessage.append(m_urlCert.toString());
				sbMessage.append(ENDL);
			}
			if (m_fileCert != null)
			{
				sbMessage.append(m_fileCert.getAbsolutePath());
			}
		}
		
		return sbMessage.toString();
	}
	
	public int getResponseCode()
	{
		return m_nRespCode;
	}
	
	public boolean notifyCertificateHolder()
	{
		return m_bNotifyCertificateHolder;
	}
	
	private String m_strMessage;
	private URL m_urlCert;
	private int m_nRespCode;
	private String m_strRespMsg;
	private String m_strContType;
	private File m_fileCert;
	
	private boolean m_bNotifyCertificateHolder = false;
	
	/**
	 * The host's line separator is used, so the lines of the message match the platform
	 * convention.
	 */
	private static final String ENDL = System.getProperty("line.separator");
}
