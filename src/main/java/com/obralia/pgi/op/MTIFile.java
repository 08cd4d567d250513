/*
 * Collects column definitions and data rows, then renders them in toString as quoted,
 * comma-separated text with CRLF line ends. The output has a description line, a header line with
 * table name, row count and optional flags and identifier, a line of names, a line of type-length
 * definitions and one line per row. Rows are matched to columns only by position.
 */
package com.obralia.pgi.op;

import java.util.Enumeration;
import java.util.Vector;

public class MTIFile
{
	public static final String ALPHA		= "ALPHA";
	public static final String NUMERIC	= "NUMERIC";
	public static final String DATE		= "DATE";
    public static final String TABLE	= "TABLE";

	public static final int MMDDYYYY		= 1;
	public static final int MM_DD_YYYY		= 2;
	public static final int DDMMYYYY		= 3;
	public static final int DD_MM_YYYY	= 4;
	public static final int YYYYMMDD		= 5;
	public static final int YYYY_MM_DD	= 6;
	public static final int DD_MMM_YYYY	= 7;

	public void setDescription( String strDescription )
	{
		m_strDescription = strDescription;
	}

	public void setFileFlags( int nFileFlags )
	{
		m_nFileFlags = nFileFlags;
	}

	public void setUniqueIdentifier( String strUniqueIdentifier )
	{
		m_strUniqueIdentifier = strUniqueIdentifier;
	}

	/**
	 * Column order follows the order of the calls.
	 */
	public void addField( String strName, String strType, int nLength )
	{
		m_vectField.addElement( new Field( strName, strType, nLength ) );
	}

	/**
	 * The array is kept by reference, and its length is not checked against the number of fields.
	 */
	public void addRecord( String[] arrFields )
	{
		m_vectData.addElement( arrFields );
	}

	/**
	 * Wraps the text in double quotes and doubles any quote inside it, so a"b becomes "a""b". A
	 * null argument throws.
	 */
	private String quote( String strText )
	{
		StringBuffer strBuffer = new StringBuffer( "\"" );
		for ( int i=0; i < strText.length(); i++ )
		{
			if ( strText.charAt(i) == '"' )
			{
				strBuffer.append('"');
			}
			strBuffer.append( strText.charAt(i) );
		}
		strBuffer.append('"');
		return strBuffer.toString();
	}

	public String toString()
	{
		// Description
		String strContent = quote( "MTI: " + m_strDescription ) + "\r\n";

		// Header: Table - Total Records - File Flags
		strContent += "\"BUSINESS_PEOPLE\",\"" + String.valueOf( m_vectData.size() ) + "\"";

		// Add File Flags and UQ field if needed
		if ( m_nFileFlags != 0 ||
			 m_strUniqueIdentifier.length() > 0 )
		{
			// The flags slot is written whenever flags are non-zero or an identifier is set, so an
			// identifier never appears without it. One row, flags 401 and identifier X give
			// "BUSINESS_PEOPLE","1","401","X".
			strContent += ",\"" + String.valueOf(m_nFileFlags) + "\"";
			if ( m_strUniqueIdentifier.length() > 0 )
			{
				strContent += "," + quote( m_strUniqueIdentifier );
			}
		}
		strContent += "\r\n";

		// Names Header
		Enumeration fields = m_vectField.elements();
		while ( fields.hasMoreElements() )
		{
			Field field = (Field)fields.nextElement();
			strContent += quote( field.getName() );
			if ( fields.hasMoreElements() )
			{
				strContent += ",";
			}
		}
		strContent += "\r\n";

		// Definitions
		fields = m_vectField.elements();
		while ( fields.hasMoreElements() )
		{
			Field field = (Field)fields.nextElement();
			// Definitions are built from type and length, for example "ALPHA-59", and are quoted
			// without escaping.
			strContent += "\"" + field.getDefinition() + "\"";
			if ( fields.hasMoreElements() )
			{
				strContent += ",";
			}
		}
		strContent += "\r\n";

		// Data
		for ( int nRec=0; nRec < m_vectData.size(); nRec++ )
		{
			String[] arrFields = (String[])m_vectData.elementAt(nRec);
			for ( int nIndex = 0; nIndex < arrFields.length; nIndex++ )
			{
				// Each value goes through quote, so a null entry makes toString throw.
				strContent += quote( arrFields[nIndex] );
				if ( nIndex < arrFields.length - 1 )
				{
					strContent += ",";
				}
			}
			strContent += "\r\n";
		}

		return strContent;
	}

	private class Field
	{
		Field( String strName, String strType, int nLength )
		{
			m_strName = strName;
			m_strType = strType;
			m_nLength = nLength;
		}

		public String getDefinition()
		{
			return m_strType + "-" + m_nLength;
		}

		public String getName()
		{
			return m_strName;
		}

		private String m_strName;
		private String m_strType;
		private int    m_nLength;
	}

	private String m_strDescription;
	private int m_nFileFlags;
	/**
	 * The identifier defaults to empty so that toString's length checks work without
	 * setUniqueIdentifier. The description has no default and would print as "MTI: null" if never
	 * set.
	 */
	private String m_strUniqueIdentifier = "";

	private Vector m_vectField = new Vector();
	private Vector m_vectData = new Vector();
}
