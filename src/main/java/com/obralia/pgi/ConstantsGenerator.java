package com.obralia.pgi;

import com.obralia.pgi.xml.PGIAPI;
import com.obralia.pgi.xml.Variable;
import com.obralia.pgi.xml.VariableGroup;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 *<p>This is an abstract helper class that generates constants files
 * based on the pgiapi.xml file.
 *
 *@see ShowPGIAPIServlet
 *@see com.obralia.pgi.xml.PGIAPI
 */
public abstract class ConstantsGenerator
{
	/** figures out which XML file to use,and generates output.*/
	public void run( String args[] )
		throws 
			IOException,
			SAXException
	{
		// With no XML file name, only the usage text is printed and none of the begin, group,
		// variable or end callbacks run.
		if( args.length < 1 ) {
			printUsage();
			return;
		}
		PGIAPI doc = new PGIAPI();
		doc.parse( args[0] );

		// args[0] is passed on as the basename, so generated headers show the file name exactly as
		// it was typed on the command line.
		beginFile( args[0], doc.getDescription(), doc.getVersion() );

		while( doc.hasMoreVariableGroups() ) {
			VariableGroup group = doc.nextVariableGroup();
			beginGroup( group.getName() );
			while( group.hasMoreVariables() ) {
				Variable var = group.nextVariable();
				// The constant name is the variable's code when it has one, or else its name. The
				// value side always gets the name, e.g. code "PayCardNo" with name
				// "Ecom_Payment_Card_Number".
				variable( var.hasCode() ? var.getCode() : var.getName(),
					var.getName(),
					var.getDescription(),
					var.getPerlRegExp() );
			}
			// endGroup is still called for a group with no variables, so every beginGroup has a
			// matching endGroup.
			endGroup();
		}
		endFile();
	}

	/** called first
	 */
	public abstract void beginFile( String basename, 
		String description, String version );

	/** called last
	 */
	public abstract void endFile();

	/** called after beginFile for each group of variables
	 */
	public abstract void beginGroup( String name );

	/** called before endFile for each group
	 */
	public abstract void endGroup();

	/** called for each variable
	 */
	public abstract void variable( String constant_name,
		String variable_name,
		String description,
		String perl_reg_exp );
	
	/** prints a line to System.out
	 */
	public static void println( String str )
	{ System.out.println( str ); }

	/** prints a line to System.out
	 */
	public static void println()
	{ System.out.println(); }

	/** prints to System.out
	 */
	public static void print( String str )
	{ System.out.print( str ); }

	protected static void printUsage()
	{
		println( "Usage:" );
		println( "java ConstantsGenerator* <xml file name> <args>..." );
	}
}
