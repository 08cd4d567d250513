package com.obralia.util.http;

/**
*   A LengthParameterFilter filters one or more parameters and returns
*   the length wrapped in ##.
*/
public class LengthParameterFilter implements ParameterFilter
{
    public String filter(String strParam)
    {
        // Only the length is kept. For example, "abc" becomes "##3##". A null value throws
        // NullPointerException.
        return "##" + strParam.length() + "##";
    }

}
