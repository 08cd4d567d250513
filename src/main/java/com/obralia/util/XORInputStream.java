/*
 * Undoes an XOR transform while reading. Both read methods pull bytes from the wrapped stream and
 * XOR each one with the same one-byte key, so applying the key twice gives back the original data.
 */
package com.obralia.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A filter stream which decrypts the input stream with an XOR key, the inverse of
 * XOROutputStream.
 */
public class XORInputStream extends FilterInputStream
{

  /**
   * Create a filter stream which decrypts the input with an XOR key.
   * @param inputstream The input stream.
   * @param nKey The key value (only lower byte value is used).
   */
  public XORInputStream(InputStream inputstream, int nKey)
  {
    super(inputstream);
    m_xor = (byte) nKey;
  }

	/**
   * Reads a byte from the encrypted stream.
   *
   * @return the decrypted byte, or -1 at the end of the stream.
   * @throws  java.io.IOException  if there is an I/O error.
   */
	public int read() throws IOException
  {
    int b = in.read();

    // The mask is needed because m_xor is a signed byte. For b 0x10 and key 0xF0 the XOR is
    // negative, and & 0xFF brings it back to 0xE0, so a data byte is never mistaken for -1.
    return (b == -1) ? b : (b ^ m_xor) & 0xFF;
  }

	/**
   * Reads data from the encrypted stream; read(byte[]) comes here too.
   *
   * @param  bytes the buffer for the decrypted data.
   * @param  nOff  the start offset in the buffer.
   * @param  nLen  the maximum number of bytes to read.
   * @return the number of bytes read, or -1 at the end of the stream.
   * @throws  java.io.IOException  if there is an I/O error.
   */
	public int read(byte bytes[], int nOff, int nLen) throws IOException
  {
    // At end of stream nRead is -1, so the loop does nothing and -1 passes through; only the bytes
    // actually read are changed.
    int nRead = in.read(bytes, nOff, nLen);

    for ( int nIndex = 0; nIndex < nRead; ++nIndex )
    {
      bytes[nOff+nIndex] ^= m_xor;
    }

    return nRead;
  }

  protected byte m_xor;
}
