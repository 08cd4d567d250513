/*
 * Splits a dash-separated text blob into two byte arrays by hex-decoding each side. The
 * constructor does all parsing up front, so a record either holds both decoded parts or is never
 * created, and the getters then hand out the arrays. decodeHex also works on its own and reports
 * bad input as ParseException carrying the offending position.
 */
package com.obralia.pgi.op.crypto;

import java.text.ParseException;

/**
 *  Class to hold a PSN blob.
 */
public class PSNRecord
{
    /**
     *  Construct a PSNRecord object from an encrypted PSN
     *  blob.
     *
     *  @param    p_strBlob  Blob which contains the encrypted PSN, and is
     *                       of the form: [hex-encoded blob]-[hex-encoded key]
     *
     *  @exception ParseException if the blob contains no '-' or either part
     *                            is not valid hex.
     */
    public PSNRecord(String p_strBlob)
              throws ParseException
    {
        // Only the first dash separates the parts: for "0a1b-ff" the data part is "0a1b" and the
        // key part "ff". Any later dash falls into the key part and then fails hex decoding.
        int iDash = p_strBlob.indexOf('-');
        if (iDash == -1) {
            throw new ParseException("PSN blob does not contain a '-'.", -1);
        }

        String strKey = p_strBlob.substring(iDash + 1);
        String strPSN = p_strBlob.substring(0, iDash);

        // Now decode the hex -- throws ParseException
        m_byarEncryptedKey = decodeHex(strKey);
        m_byarEncryptedPSN = decodeHex(strPSN);
    }

    /**
     *  Converts an hexadecimal encoded string into an array of
     *  bytes.
     *
     *  @param  p_strHex  String encoding a sequence of hexadecimal
     *                    digits.
     *
     *  @return byte array of decoded hex.
     *
     *  @exception ParseException if p_strHex contains non-hexadecimal values or
     *                            an odd number of hex digits.
     */
    public static byte[] decodeHex(String p_strHex)
                  throws ParseException
    {
        // We must have an even number of characters
        int iLength = p_strHex.length();
        // An empty string passes this check and yields an empty array.
        if (iLength % 2 == 1) {
            throw new ParseException("Hex encoded text must have an even number of characters.", iLength);
        }

        // Go through each pair
        byte[] abys = new byte[iLength / 2];
        for (int i = 0; i < iLength; i += 2) {

            char cHigh = p_strHex.charAt(i);
            char cLow = p_strHex.charAt(i + 1);

            // cHigh should be a hex digit, the high-nibble
            int iHighNibble = Character.digit(cHigh, 16);
            if (iHighNibble == -1) {
                throw new ParseException("Not a Hex digit: " + cHigh, i);
            }

            // cLow should be a hex digit, the low-nibble
            int iLowNibble = Character.digit(cLow, 16);
            if (iLowNibble == -1) {
                throw new ParseException("Not a Hex digit: " + cLow, i + 1);
            }

            // Joins the two nibbles into one byte; for "c8" this is 12 << 4 | 8 = 200, which the
            // signed byte stores as -56.
            abys[i / 2] = (byte)((iHighNibble << 4) |
                                 (iLowNibble));
        }
        return abys;
    }

    public byte[] getEncryptedKey()
    {
        // Hands out the stored array itself, so a caller that changes it also changes this record.
        return m_byarEncryptedKey;
    }

    public byte[] getEncryptedPSN()
    {
        return m_byarEncryptedPSN;
    }

    private byte[]  m_byarEncryptedKey;
    private byte[]  m_byarEncryptedPSN;
}
