/*
 * Turns a String into UTF-8 bytes for ByteArrayDataSource and appends the matching charset
 * parameter, so text/plain becomes text/plain; charset=UTF-8.
 */
package com.obralia.pgi.op;

import java.nio.charset.StandardCharsets;

/**
 * A read-only DataSource over a String with a text content type.
 * The text is delivered in UTF-8, and the content type says so.
 */
public class StringDataSource extends ByteArrayDataSource
{
    public StringDataSource(String strData, String strContentType)
    {
        super(strData.getBytes(StandardCharsets.UTF_8), strContentType + "; charset=UTF-8");
    }

    public String getName()
    {
        return "StringDataSource";
    }
}
