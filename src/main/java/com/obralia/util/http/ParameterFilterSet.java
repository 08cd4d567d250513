package com.obralia.util.http;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A set of ParameterFilters.
 */
public class ParameterFilterSet extends HashMap
{
	/**
	 * Set a filter on a parameter.
	 * @param strName the parameter to set the filter on
	 * @param filter the ParameterFilter
	 */
	public void addFilter(String strName, ParameterFilter filter)
	{
		put(strName, filter);
	}

	/**
	 * Applies the filter to a parameter set.
	 * @param pset a ParameterSet, where each value is replaced with a filtered one.
	 */
	public void apply(ParameterSet pset)
	{
		// Walks the filter names, not the parameters, so filters for absent parameters do nothing.
		Iterator iter = keySet().iterator();
		while (iter.hasNext())
		{
			String strName = (String)iter.next();
			if (pset.containsKey(strName))
			{
				ParameterFilter filter = (ParameterFilter)get(strName);
				String[] strarValues = pset.getParamValues(strName);
				for (int i = 0; i < strarValues.length; ++i)
				{
					// Overwrites the array held by the set itself, so the put below stores the
					// same array again.
					strarValues[i] = filter.filter(strarValues[i]);
				}
				pset.put(strName, strarValues);
			}
		}
	}

	/**
	 * Fetches a filtered param value
	 * @param strParamName A param name
	 * @param strParamValue the param value
	 * @return the filtered value if a filter exists, otherwise just the param value
	 */
	public String filter(String strParamName, String strParamValue)
	{
		// Names without a filter pass through unchanged, so toQueryString can call this for every
		// value.
		if (containsKey(strParamName))
		{
			ParameterFilter filter = (ParameterFilter)get(strParamName);
			return filter.filter(strParamValue);
		}
		return strParamValue;
	}
}
