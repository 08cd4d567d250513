package com.obralia.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A filter stream which encrypts the output stream with an XOR key.
 */
public class XOROutputStream extends FilterOutputStream
{

  /**
   * Create a filter stream which encrypts the output with an XOR key.
   * @param outputstream The output stream.
   * @param nKey The key value (only lower byte value is used).
   */
  public XOROutputStream(OutputStream outputstream, int nKey)
  {
    super(outputstream);
    // Only the low byte is kept, so 0x1FF and 0xFF give the same key. XORing again with the same
    // key restores the original bytes.
    m_xor = (byte) nKey;
  }

	/**
   * Writes data to the encrypted stream.
   *
   * @param  bytes The data to be encrypted.
   * @throws  java.io.IOException  if there is an I/O error.
   */
	public void write(byte[] bytes) throws IOException
  {
    // XORs into a copy so the caller's array is left untouched.
    byte[] arByteCopy = new byte[bytes.length];

    for ( int nIndex = 0; nIndex < bytes.length; ++nIndex )
    {
      arByteCopy[nIndex] = (byte) (bytes[nIndex] ^ m_xor);
    }

    // Writes straight to out, because passing the copy through this stream's own write methods
    // would XOR every byte a second time.
    out.write(arByteCopy);
  }

	/**
   * Writes data to the encrypted stream.
   *
   * @param  bytes The data to be encrypted.
   * @param  nOff  the start offset in the data.
   * @param  nLen  the number of bytes to write.
   * @throws  java.io.IOException  if there is an I/O error.
   */
	public void write(byte bytes[], int nOff, int nLen) throws IOException
  {
    byte[] arByteCopy = new byte[nLen];

    for ( int nIndex = 0; nIndex < nLen; ++nIndex )
    {
      arByteCopy[nIndex] = (byte) (bytes[nOff+nIndex] ^ m_xor);
    }

    out.write(arByteCopy);
  }


	/**
   * Writes a byte to the encrypted stream.
   *
   * @param  b the byte to be encrypted.
   * @throws  java.io.IOException  if there is an I/O error.
   */
	public void write(int b) throws IOException
  {
    // Only the low eight bits reach the stream, so the sign-extended key changes nothing above
    // them.
    out.write(b ^ m_xor);
  }

  protected byte m_xor;
}
