package com.obralia.util.http;

import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Provides static methods for creating ParameterSets
 * by fetching elements from a request.
 */
public class RequestToParameterSetFactory
{
	/**
	 * Loads all parameters and values.
	 *
	 * @param requestFrom the ServletRequest to copy parameters from
	 */
	public static ParameterSet createFromParameters(ServletRequest requestFrom)
	{
		ParameterSet pset = new ParameterSet();
		Enumeration eParamNames = requestFrom.getParameterNames();
		while (eParamNames.hasMoreElements())
		{
			String strParamName = (String)eParamNames.nextElement();
			// put stores the request's whole value array, so every value of a repeated parameter
			// is kept, in the request's order.
			pset.put(strParamName, requestFrom.getParameterValues(strParamName));
		}
		return pset;
	}

	/**
	 * Creates a ParameterSet containing CGI-compatible elements.
	 * Included below is a list of the names and their definition.
	 * Elements whose value is not available are not added, except
	 * SERVER_PORT and CONTENT_LENGTH, which are always present:
	 <code><pre>
		SERVER_NAME
		The name and basic Web address (URL) of the server, not including the specific
		path information or the protocol (such as http://)
		SERVER_PROTOCOL
		The name and revision of the information protocol the request came in with.
		SERVER_PORT
		The port number to which the request was sent.
		REQUEST_METHOD
		The method with which the request was made. For HTTP, this is "GET", "HEAD",
		"POST", etc.
		PATH_INFO
		Extra information included at the end of the URL
		PATH_TRANSLATED
		Same as PATH_INFO unless there was some translation made to the string.
		SCRIPT_NAME
		This is the virtual path of the servlet being executed
		QUERY_STRING
		The query string contained in the request URL.
		REMOTE_HOST
		The fully qualified name of the host originating the request.
		REMOTE_ADDR
		The IP address of the host originating the request.
		REMOTE_USER
		The login of the user making the request, if the user has been authenticated.
		AUTH_TYPE
		If the server supports user authentication, and the script is protected,
		this is the protocol-specific authentication method used to validate the user.
		CONTENT_TYPE
		For queries that have attached information (such as HTTP POST and PUT),this is
		the content type of the data.
		CONTENT_LENGTH
		The length, in bytes, of data being sent by the client to the server.
	</pre></code>
	 *
	 */
	public static ParameterSet createFromCGI(HttpServletRequest request)
	{
		ParameterSet pset = new ParameterSet();
		// Getters that return null, such as PATH_INFO when there is no extra path, leave the name
		// out entirely.
		pset.putParamNotNull("SERVER_NAME", request.getServerName());
		pset.putParamNotNull("SERVER_PROTOCOL", request.getProtocol());
		// The port is an int, so this entry is always present.
		pset.putParam("SERVER_PORT", request.getServerPort());
		pset.putParamNotNull("REQUEST_METHOD", request.getMethod());
		pset.putParamNotNull("PATH_INFO", request.getPathInfo());
		pset.putParamNotNull("PATH_TRANSLATED", request.getPathTranslated());
		// SCRIPT_NAME is filled from the servlet path.
		pset.putParamNotNull("SCRIPT_NAME", request.getServletPath());
		pset.putParamNotNull("QUERY_STRING", request.getQueryString());
		pset.putParamNotNull("REMOTE_HOST", request.getRemoteHost());
		pset.putParamNotNull("REMOTE_ADDR", request.getRemoteAddr());
		pset.putParamNotNull("REMOTE_USER", request.getRemoteUser());
		pset.putParamNotNull("AUTH_TYPE", request.getAuthType());
		pset.putParamNotNull("CONTENT_TYPE", request.getContentType());
		// getContentLength gives -1 when the length is unknown, so this entry can hold "-1".
		pset.putParam("CONTENT_LENGTH", request.getContentLength());

		return pset;
	}

	/**
	 * Creates a ParameterSet containing all HTTP headers.
	 * Any element not containing a value is not added
	 * to the ParameterSet.
	 */
	public static ParameterSet createFromHeaders(HttpServletRequest request)
	{
		ParameterSet pset = new ParameterSet();

		Enumeration eHeaderNames = request.getHeaderNames();
		while (eHeaderNames.hasMoreElements())
		{
			String strName = (String)eHeaderNames.nextElement();
			// HTTP headers can have multiple values.
			// Only use the first one.
			pset.putParamNotNull(strName, request.getHeader(strName));
		}
		return pset;
	}
}
