/*
 * Serves an HTML page that lists every variable group and variable from the PGI API document,
 * which the inherited loadXML fills into m_docPGI, showing each variable's name, code,
 * description, regular expression and select options. While writing, it keeps the names and codes
 * already printed and marks repeats, so the page also works as a duplicate check across all
 * groups. GET and POST produce the same page.
 */
package com.obralia.pgi;

import com.obralia.pgi.xml.Variable;
import com.obralia.pgi.xml.VariableGroup;
import com.obralia.util.HTMLEncoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Displays a list of variables.
 *
 *@see com.obralia.pgi.xml.PGIAPI
 */
public class ShowPGIAPIServlet
	extends XMLFileServlet
{
	public ShowPGIAPIServlet()
	{}

	/** Handle servlet method; one request at a time, as the loaded document is the servlet's.
	*/
	public synchronized void doGet ( HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException
	{
		// Names and codes of the variables printed so far in this request; they span all groups,
		// so a repeat in a different group is still flagged.
		HashSet			names = new HashSet();
		HashSet			codes = new HashSet();

		loadXML();

		res.setContentType( "text/html" );
		PrintWriter	out = new PrintWriter( res.getOutputStream() );

		out.println( "<html>" );
		out.println( "<head><title>Server PGI API</title></head>" );
		out.println( "<body>" );
		out.println( "<h1>Server PGI API</h1>" );
		outputXMLFileHeader( out );

		// The group and variable iterators live in the shared document, so both are rewound before
		// each walk; without this a later request would find them already at the end and list
		// nothing.
		m_docPGI.resetVariableGroups();
		while( m_docPGI.hasMoreVariableGroups() ) {
			VariableGroup	var_group = m_docPGI.nextVariableGroup();
			out.println( "<h2>"+var_group.getName()+"</h2>" );
			out.println( "<ul>" );
			var_group.resetVariables();
			while( var_group.hasMoreVariables() ) {
				Variable	var = var_group.nextVariable();
				out.print( "<li>" );
				out.print( "<code><strong>"+var.getName()+"</strong></code>" );
				if( var.getType() == Variable.TYPE_SELECT ) {
					out.print( " Select " );
				}
				if( var.isRequired() ) {
					out.print( " Required " );
				}
				// Checked before the sets are updated at the end of the loop, so a variable is
				// compared only with earlier ones; for example, a variable named X that follows
				// one whose code was X shows Duplicate with code.
				if( names.contains( var.getName() ) ) {
					out.print( " <font color=red>Duplicate!</font>" );
				}
				else if( codes.contains( var.getName() ) ) {
					out.print( " <font color=red>Duplicate with code.</font>" );
				}
				if( var.hasCode() ) {
					out.print( "<br><small>Code Name: <code>"+var.getCode()+
						"</code></small>" );

					if( codes.contains( var.getCode() ) ) {
						out.print( " <font color=red>Duplicate!</font>" );
					}
					else if( names.contains( var.getCode() ) ) {
						out.print( " <font color=red>Duplicate with name.</font>" );
					}
				}
				if( var.hasDescription() ) {
					out.print( "<br>"+
						HTMLEncoder.encode( var.getDescription() ) );
				}
				if( var.hasPerlRegExp() ) {
					out.print( "<br>Perl Reg Exp:<code>"+
						HTMLEncoder.encode( var.getPerlRegExp() )+"</code>" );
				}
				if( var.getType() == Variable.TYPE_SELECT ) {
					String values[] = var.getOptions();
					if( values != null ) {
						out.println( "<br>Valid values:" );
						out.println( "<ul>" );
						for( int i=0; i < values.length; i++ ) {
							out.println( "<li>"+HTMLEncoder.encode( values[i] ) );
						}
						out.println( "</ul>" );
					}
				}
				out.println();

				// Added only after all the checks above, which is why a variable whose code equals
				// its own name is not flagged against itself.
				if( var.hasCode() ) {
					codes.add( var.getCode() );
				}
				names.add( var.getName() );
			}
			out.println( "</ul>" );
		}
		out.println( "</body></html>" );
		out.close();
	}
	
	/** Handle servlet method
	*/
	public void doPost( HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException
	{
		doGet( req, res );
	}

	public String getServletInfo()
	{ return "com.obralia.pgi.ShowPGIAPIServlet Information"; }
}
