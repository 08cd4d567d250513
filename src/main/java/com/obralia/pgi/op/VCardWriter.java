/*
 * Collects contact details through setters and prints them as one vCard 2.1 record to a
 * PrintWriter. Each setter only stores its argument. write then prints the BEGIN and VERSION
 * lines, one property line per non-empty field in a fixed order, and the END line. Single values
 * go through the same path as the structured name and address, wrapped in one-element arrays, and
 * every component is escaped before printing. Setters may be called in any order and any number of
 * times before write, and the last value stored wins.
 */
package com.obralia.pgi.op;

import java.io.PrintWriter;

/**
 *  A class which generates the vCard 2.1 format.
 */
class VCardWriter
{
    public void setFormattedName(String p_strName)
    {
        m_strFormattedName = p_strName;
    }

    /**
     * Fills the five structured name slots in the order the N line prints them; a null slot prints
     * as an empty component between semicolons.
     */
    public void setName(String p_strPersonalName, String p_strGivenName, String p_strAdditionalNames,
                        String p_strHonorificPrefixes, String p_strHonorificSuffixes)
    {
        m_strarName[0] = p_strPersonalName;
        m_strarName[1] = p_strGivenName;
        m_strarName[2] = p_strAdditionalNames;
        m_strarName[3] = p_strHonorificPrefixes;
        m_strarName[4] = p_strHonorificSuffixes;
    }

    /**
     * Fills the seven ADR components in order; write_property keeps every position, so an unset
     * post office box still leaves its empty slot before the others.
     */
    public void setAddress(String p_strPostOfficeBox, String p_strExtendedAddress, String p_strStreetAddress,
                           String p_strLocality, String p_strRegion, String p_strPostalCode, String p_strCountryName)
    {
        m_strarAddress[0] = p_strPostOfficeBox;
        m_strarAddress[1] = p_strExtendedAddress;
        m_strarAddress[2] = p_strStreetAddress;
        m_strarAddress[3] = p_strLocality;
        m_strarAddress[4] = p_strRegion;
        m_strarAddress[5] = p_strPostalCode;
        m_strarAddress[6] = p_strCountryName;
    }

    public void setTelephone(String p_strTelephone)
    {
        m_strTelephoneNumber = p_strTelephone;
    }

    public void setFax(String p_strFax)
    {
        m_strFaxNumber = p_strFax;
    }

    public void setElectronicMail(String p_strElectronicMail)
    {
        m_strElectronicMail = p_strElectronicMail;
    }

    public void setOrganization(String p_strOrganizationName)
    {
        m_strOrganizationName = p_strOrganizationName;
    }

    public void setURL(String p_strURL)
    {
        m_strURL = p_strURL;
    }

    /**
     * A field left null or empty produces no line at all, so a writer with nothing set prints only
     * the three framing lines. The stream is neither flushed nor closed here; the caller owns it.
     */
    public void write(PrintWriter p_outStream)
        throws IllegalStateException
    {
        p_outStream.println("BEGIN:VCARD");
        p_outStream.println("VERSION:2.1");
        write_property(p_outStream, "FN", m_strFormattedName);
        write_property(p_outStream, "N", m_strarName);
        write_property(p_outStream, "ADR;WORK", m_strarAddress);
        write_property(p_outStream, "TEL;WORK", m_strTelephoneNumber);
        write_property(p_outStream, "TEL;WORK;FAX", m_strFaxNumber);
        write_property(p_outStream, "EMAIL;INTERNET", m_strElectronicMail);
        write_property(p_outStream, "ORG", m_strOrganizationName);
        write_property(p_outStream, "URL", m_strURL);
        p_outStream.println("END:VCARD");
    }

    /**
     * Prints NAME:comp1;comp2;... on one line, escaping each component, but skips the property
     * entirely when the array is null or every entry is null or empty. For example {null, "Smith",
     * null} under N prints N:;Smith; because empty slots keep their separators so positions are
     * preserved.
     */
    private void write_property(PrintWriter p_outStream, String p_strName, String[] p_strarValue)
    {
        // Check if empty
        boolean bEmpty = true;
        if (p_strarValue != null) {
            for (int i = 0; i < p_strarValue.length; i++) {
                if (p_strarValue[i] != null && p_strarValue[i].length() > 0) {
                    bEmpty = false;
                    break;
                }
            }
        }
        // Returning here also protects the loop below, which would fail on a null array.
        if (bEmpty) {
            return;
        }

        p_outStream.print(p_strName + ":");
        for (int i = 0; i < p_strarValue.length; i++) {
            p_outStream.print(back_slash_quote(p_strarValue[i]));
            if (i < p_strarValue.length - 1) {
                p_outStream.print(";");
            }
        }
        p_outStream.println();
    }

    /**
     * Wraps a single value so it gets the same emptiness test and escaping as the structured
     * properties.
     */
    private void write_property(PrintWriter p_outStream, String p_strName, String p_strValue)
    {
        write_property(p_outStream, p_strName, new String[] { p_strValue });
    }

    /**
     * Puts a backslash before each backslash and semicolon so a component cannot be read as a
     * separator; null becomes an empty string. For example the input a;b\c comes out as a\;b\\c.
     */
    private String back_slash_quote(String p_strValue)
    {
        if (p_strValue == null) {
            return "";
        }
        StringBuffer sbTemp = new StringBuffer(p_strValue);
        for (int i = 0; i < sbTemp.length(); i++) {
            if (sbTemp.charAt(i) == '\\' || sbTemp.charAt(i) == ';') {
                sbTemp.insert(i, '\\');
                // Steps past the original character that now sits after the inserted backslash;
                // without this the same character would be seen again at the next index and
                // escaped without end.
                i++;
            }
        }
        return sbTemp.toString();
    }

    private String m_strFormattedName;
    /**
     * Sized for the five N components written by setName.
     */
    private String[] m_strarName = new String[5];
    /**
     * Sized for the seven ADR components written by setAddress.
     */
    private String[] m_strarAddress = new String[7];
    private String m_strTelephoneNumber;
    private String m_strFaxNumber;
    private String m_strElectronicMail;
    private String m_strOrganizationName;
    private String m_strURL;
}
