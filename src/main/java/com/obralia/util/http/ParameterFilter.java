package com.obralia.util.http;

/**
 * Applies a filter to a String to return a new, filtered String.
 * Useful for performing last-minute edits of parameters.
 */
public interface ParameterFilter
{
	/**
	 * The returned string replaces strParam. Callers pass each value of a multi-valued parameter
	 * separately.
	 */
	String filter(String strParam);
}
