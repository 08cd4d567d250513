package com.obralia.util;

import java.util.zip.Checksum;

/**
 * Implements a table driven CRC16 checksum using the CCITT polynomial.
 */
public class CRC16 implements Checksum
{
  /**
   * Byte-at-a-time lookup, with one precomputed entry for each possible high byte.
   */
  private static final int TABLE_SIZE = 256;
	private static final int CRC_CCIT_POLY = 0x1021;	/* x^16 + x^12 + x^5 + 1 */

	public CRC16()
	{
    // Automatically generate the CRC lookup table
    for ( int nIndex = 0; nIndex < TABLE_SIZE; ++nIndex )
      m_arCRCTable[nIndex] = initTableCell(nIndex);
    // Starts at 0, the same value reset() restores.
    m_crc = 0;
  }

	/**
   * Returns the current checksum value.
   *
   * @return the current checksum value
   */
	public long getValue() { return m_crc; }

	/**
   * Resets the CRC to its initial value.
   */
	public void reset() { m_crc = 0; }

	/**
   * Updates the current checksum with the specified array of bytes.
   *
   * @param  arByte the buffer which contains the data
   */
	public void update(byte[] arByte)
  {
    update(arByte, 0, arByte.length);
  }

	/**
   * Updates the current checksum with the specified array of bytes.
   *
   * @param  arByte the buffer which contains the data
   * @param  nOff the offset in the buffer where the data starts
   * @param  nLen the number of bytes of data
   */
	public void update(byte[] arByte, int nOff, int nLen)
  {
    for ( int n = 0; n < nLen; ++n )
      update(arByte[nOff + n]);
  }

	/**
   * Updates the current checksum with the specified byte.
   *
   * @param  nByte the byte of data
   */
	public void update(int nByte)
  {
    // m_crc stays within 16 bits, so m_crc >>> 8 is 0..255 and, XORed with the input's low byte,
    // always indexes the table. Bits of nByte above the low eight are ignored.
    m_crc = ((m_crc << 8) & 0x0000FFFF) ^
             m_arCRCTable[(m_crc >>> 8) ^ (((byte)nByte) & 0xFF)];
  }

  /**
   * Feeds c into the top of a zero register and shifts eight times, high bit first; e.g. c = 1
   * yields 0x1021 and c = 0 yields 0.
   */
  private int initTableCell(int c)
  {
    int crc_loc;
    int i;

    for (crc_loc = 0, c = c << 8, i = 8; i > 0; i--)
    {
      if ( ((crc_loc ^ c) & 0x8000) != 0)
        crc_loc = ((crc_loc << 1) & 0xFFFF) ^ CRC_CCIT_POLY;
      else
          crc_loc = (crc_loc << 1) & 0xFFFF;
      c = c << 1;
    }

    return crc_loc;
  }

  private int m_arCRCTable[] = new int[TABLE_SIZE];
  private int m_crc;
}
