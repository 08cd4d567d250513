package com.obralia.util.http;

/**
*   A EmptyParameterFilter removes the parameter
*/
public class EmptyParameterFilter implements ParameterFilter
{
    public String filter(String strParam)
    {
        // Ignores the input, so every value becomes an empty string, even a null one.
        return "";
    }

}
