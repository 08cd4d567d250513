/*
 * A checked exception that keeps the result code and command array of a failed utility run. Its
 * message shows both, with the command words joined by spaces.
 */
package com.obralia.pgi.op;

public class CommandRunException
	extends
		Exception
{
	public CommandRunException(int nResult, String strarCommand[]) {
	
		super("Error running utility!\nError code: " + nResult + "\nCommand   : " + concatenate(strarCommand));
		
		m_nResult = nResult;
		m_strarCommand = strarCommand;
	}
	
	public int getResultCode()
	{
		return m_nResult;
	}
	
	public String[] getCommand()
	{
		return m_strarCommand;
	}
	
	/**
	 * A space follows every element, so {"ls","-l"} gives "ls -l " with a trailing space. The
	 * array must not be null.
	 */
	private static String concatenate(String[] strarr)
	{
		StringBuffer sb  = new StringBuffer();
		for (int i=0; i<strarr.length; i++)
		{
			sb.append(strarr[i]);
			sb.append(" ");
		}
		
		return sb.toString();
	}

    private int m_nResult;
	private String[] m_strarCommand;
}
