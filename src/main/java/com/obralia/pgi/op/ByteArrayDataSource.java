/*
 * Wraps a byte array and its content type as a read-only javax.activation DataSource. Every
 * getInputStream call starts a new stream at the first byte, so the data can be read any number of
 * times, while getOutputStream always fails.
 */
package com.obralia.pgi.op;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only DataSource over a byte array with a content type,
 * used for the attachments of the messages.
 */
public class ByteArrayDataSource implements DataSource
{
    public ByteArrayDataSource(byte[] arrData, String strContentType)
    {
        // The array is kept as given, not copied, so changes the caller makes later show in
        // streams opened afterwards.
        m_arrData = arrData;
        m_strContentType = strContentType;
    }

    public InputStream getInputStream()
    {
        return new ByteArrayInputStream(m_arrData);
    }

    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException("ByteArrayDataSource is read-only");
    }

    public String getContentType()
    {
        return m_strContentType;
    }

    public String getName()
    {
        return "ByteArrayDataSource";
    }

    private byte[] m_arrData;
    private String m_strContentType;
}
