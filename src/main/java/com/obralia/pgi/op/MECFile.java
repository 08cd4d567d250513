/*
 * Builds a requester's order or inquiry as MTI text, then packages it either compressed or
 * encrypted. createMECFile fills an MTIFile with one row of billing fields, and the last column of
 * that row is the multi-line note from createOrderDeskNote. createCompressedMECFile passes that
 * text to compressMECFile, which writes a fixed signature, seven header bytes and a timestamp,
 * then a deflated body masked with a byte derived from that timestamp, then a two-byte CRC;
 * decompressMECFile reads back the same layout. createEncryptedMECFile instead downloads a
 * certificate relative to the merchant's URL, validates it and hands its path and the text to the
 * native encryptor. compressMECFile, decompressMECFile and encrypt all lock the class monitor.
 */
package com.obralia.pgi.op;

import com.obralia.util.CRC16;
import com.obralia.util.XORInputStream;
import com.obralia.util.XOROutputStream;
import com.obralia.util.jni.ecsecure.ecSecureJNI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 *	Static class for generation of MEC order files.
 */
public class MECFile
{
	/**
	 * The payment choice picks the transaction label: general inquiry gives "Inquiry", item
	 * inquiry gives "ItemInquiry", and any other value gives "Order". The label appears both in
	 * the description and in the NOTE_TYPE column.
	 */
	public static String createMECFile( Requester requester )
	{
		PersonAddress billAddress = requester.getBillingAddress();

		MTIFile mti = new MTIFile();
		int nProcessingMode = requester.getPaymentChoice();
		String strTransactionType = (nProcessingMode == Requester.PAYMENT_CHOICE_GENERAL_INQUIRY ? "Inquiry" :
									 (nProcessingMode == Requester.PAYMENT_CHOICE_ITEM_INQUIRY ? "ItemInquiry" : "Order"));
		mti.setDescription( "ecBuilder Web " + strTransactionType );
		mti.setFileFlags( 401 );
		mti.setUniqueIdentifier( "*E-mail Address" );

		// Fields are declared in the same order as the values in the record below, and MTIFile
		// pairs them only by position. Adding, removing or moving a field needs the matching
		// change in the record array.
		mti.addField( "COMPANYORGANIZATION", MTIFile.ALPHA, 59 );
		mti.addField( "P_*E-mail Address", MTIFile.ALPHA, 79 );
		mti.addField( "FIRST_NAME", MTIFile.ALPHA, 39 );
		mti.addField( "LAST_NAME", MTIFile.ALPHA, 59 );
		mti.addField( "ADDRESS_LINE_1", MTIFile.ALPHA, 39 );
		mti.addField( "ADDRESS_LINE_2", MTIFile.ALPHA, 39 );
		mti.addField( "CITY", MTIFile.ALPHA, 39 );
		mti.addField( "STATEPROVINCE", MTIFile.ALPHA, 39 );
		mti.addField( "COUNTRY", MTIFile.ALPHA, 39 );
		mti.addField( "ZIPPOSTAL_CODE", MTIFile.ALPHA, 19 );
		mti.addField( "PHONE_1", MTIFile.ALPHA, 21 );
		mti.addField( "PHONE_1_EXTENSION", MTIFile.ALPHA, 5 );
		mti.addField( "PHONE_2", MTIFile.ALPHA, 21 );
		mti.addField( "PHONE_2_EXTENSION", MTIFile.ALPHA, 5 );
		mti.addField( "IDV_FIRM", MTIFile.ALPHA, 1 );
        mti.addField( "NOTE_TYPE", MTIFile.ALPHA, 19 );
		mti.addField( "NOTE", MTIFile.ALPHA, 9000 );

        // Both extension columns are sent empty, and the fax number goes into the PHONE_2 column.
        mti.addRecord( new String[] {
                billAddress.m_strCompany,
                billAddress.m_strEmail,
                billAddress.m_strFirstName,
                billAddress.m_strLastName,
                billAddress.m_strAddress1,
                billAddress.m_strAddress2,
                billAddress.m_strCity,
                billAddress.m_strProvince,
                billAddress.m_strCountry,
                billAddress.m_strPostalCode,
                billAddress.m_strTelephone,
                "",
                billAddress.m_strFax,
                "",
                requester.getIDVFirm(),
                "MSI:Web " + strTransactionType,
                createOrderDeskNote( requester ) } );

		return mti.toString();
	}

	/**
	 * Writes a tab-aligned, human-readable summary in a fixed order: heading, reference and client
	 * ids, gateway, date, status, optional shipping, then either the inquiry subject or currency,
	 * items and taxes, then total, card, custom fields and additional info. Line ends come from
	 * println, so they follow the platform line separator.
	 */
	public static String createOrderDeskNote( Requester requester )
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter( sw, false );
		Date date = new Date();
		// This formatter is created on each call, so it needs no lock, unlike the shared
		// s_fmtDate.
		SimpleDateFormat fmtDate = new SimpleDateFormat( "MM/dd/yyyy" );

		int nProcessingMode = requester.getPaymentChoice();
		if ( nProcessingMode == Requester.PAYMENT_CHOICE_GENERAL_INQUIRY || nProcessingMode == Requester.PAYMENT_CHOICE_ITEM_INQUIRY )
		{
			pw.println( "Web Inquiry" );
		}
		else
		{
			pw.println( "Web Order" );
		}
		pw.println();
		pw.println( "Reference No:\t" + requester.getOrderNumber() );
		pw.println();
		pw.println( "CLIENT_ID:\t" + requester.safeParameter( "E_ClientID" ) );
		pw.println( "CONTACT_NUMBER:\t" + requester.safeParameter( "E_ContactNumber" ) );
        pw.println();
        pw.println( "PG_ID:\t" + requester.getGatewayName() );
        pw.println( "PG_Params:\t" + requester.getGatewayParams() );
        pw.println( "PG_ProfileID:\t" + requester.getGatewayProfile() );
		pw.println();
		pw.println( "Date:\t" + fmtDate.format( date ) );
		pw.println();
		pw.println( "Payment/Inquiry Status:\t" + requester.getChargeStatus() );
		pw.println();

		if ( requester.hasShippingInfo() )
		{
			PersonAddress shippingAddress = requester.getShippingAddress();
			pw.println( "Shipping First Name:\t" + shippingAddress.m_strFirstName );
			pw.println( "Shipping Last Name:\t" + shippingAddress.m_strLastName );
			pw.println( "Shipping Company:\t" + shippingAddress.m_strCompany );
			pw.println( "Shipping Address1:\t" + shippingAddress.m_strAddress1 );
			pw.println( "Shipping Address2:\t" + shippingAddress.m_strAddress2 );
			pw.println( "Shipping City:\t\t" + shippingAddress.m_strCity );
			pw.println( "Shipping State:\t\t" + shippingAddress.m_strProvince );
			pw.println( "Shipping Country:\t" + shippingAddress.m_strCountry );
			pw.println( "Shipping Zip:\t\t" + shippingAddress.m_strPostalCode );
			pw.println( "Shipping Phone:\t\t" + shippingAddress.m_strTelephone );
			pw.println();
			pw.println( "Shipping Tax Code:\t" + requester.getShippingTaxCode() );
			pw.println( "Shipping Method:\t" + requester.getShippingMethodDesc() );
			pw.println( "Shipping Calculation:\t" + requester.getShippingCalculation() );
			pw.println( "Shipping Base:\t\t" + requester.getShippingBase() );
			pw.println( "Shipping Rate:\t\t" + requester.getShippingRate() );
			pw.println();
		}

		// A general inquiry carries only a subject. Item inquiries and orders both list currency
		// and items.
		if ( nProcessingMode == Requester.PAYMENT_CHOICE_GENERAL_INQUIRY )
		{
			String strSubject = requester.safeParameter( "Order_InquirySubject" );
			pw.println( "Subject: " + strSubject );
		}
		else
		{
			pw.println( "Currency:\t\t" +  requester.getCurrencyName() );
			pw.println( "CurrencyCode:\t\t" +	 requester.getCurrencyCode() );
			pw.println();

			ItemIterator items = requester.getItems();
			while ( items.hasNext() )
			{
				Item item = items.next();
				// A tax code that is not an integer falls back to 0, and that 0 still goes through
				// adjustTaxCode. The error is logged only when the mode is not item inquiry.
				int nItemTaxCode = 0;
				try
				{
					nItemTaxCode = Integer.parseInt( item.getTaxCode() );
				}
				catch ( NumberFormatException e )
				{
					if ( nProcessingMode != Requester.PAYMENT_CHOICE_ITEM_INQUIRY )
					{
						requester.logError( "Malformed Item Tax Code: " + item.getTaxCode() );
					}
				}

				// Item inquiries lead with the item name. Orders lead with an "Item:" heading and
				// then the ID and name.
				if ( nProcessingMode == Requester.PAYMENT_CHOICE_ITEM_INQUIRY )
				{
					pw.println( "Item Name:\t\t" + item.getName() );
					pw.println( "  ItemID:\t\t" + item.getID() );
				}
				else
				{
					pw.println( "Item:" );
					pw.println( "  ItemID:\t\t" + item.getID() );
					pw.println( "  Name:\t\t\t" + item.getName() );
				}
				pw.println( "  Code:\t\t\t" + item.getCode() );
				pw.println( "  Tax Code:\t\t" + requester.adjustTaxCode( nItemTaxCode ) );
				pw.println( "  Measurement Unit:\t" + item.getUnit() );
				pw.println( "  Quantity:\t\t" + item.getQuantity() );
				pw.println( "  Unit Weight:\t\t" + item.getWeight() );
				pw.println( "  Promotion:\t\t" + item.getPromotion() );
				pw.println( "  Unit Price:\t\t" + item.getPrice() );
				pw.println( "  Unit Ship Cost:\t" + item.getShipCost() );
				pw.println( "  Options:\t\t" + item.getOptions() );
				pw.println();
			}
			TaxInfo[] arrTaxInfo = requester.getTaxInfo();
			if ( arrTaxInfo != null )
			{
				// Only entries with m_bCount set are printed, and the numbering counts only those.
				// Flags {true, false, true} produce TaxType1/TaxRate1 and TaxType2/TaxRate2.
				int nCount = 0;
				for ( int i=0; i < arrTaxInfo.length; i++ )
				{
					if ( arrTaxInfo[i].m_bCount )
					{
						nCount++;
						pw.println( "TaxType" + nCount + ":\t" + arrTaxInfo[i].m_strType );
						pw.println( "TaxRate" + nCount + ":\t" + arrTaxInfo[i].m_strRate );
					}
				}
				pw.println();
			}
		}

		pw.println( "Total:\t\t\t" +	 requester.getTotal() );
		pw.println();

		pw.println( "Credit Card Type:\t" +	 requester.getCCType() );
		String strHolder = requester.getCCHolder();
		// The holder name is cut to its first 79 characters; getCCHolder must not return null
		// here.
		if ( strHolder.length() > 79 )
			strHolder = strHolder.substring( 0, 79 );
		pw.println( "Holder's Name:\t\t" +	strHolder );
		// Only space characters are removed, so "1234 5678" prints as "12345678".
		pw.println( "Card Number:\t\t" +	 stripSpaces( requester.getCCNumber() ) );
		pw.println( "Expiry Date:\t\t" +	 requester.getCCExpiryDate() );
		pw.println( "Authorization Code:\t" +	 requester.getAuthorizationCode() );
		pw.println();

		UDFInfo[] arrUDF = requester.getUDFInfo();
		if ( arrUDF != null )
		{
			for ( int i=0; i < arrUDF.length; i++ )
			{
				// Custom fields are numbered from 1 in array order.
				pw.println( "Custom Field Name " + (i+1) + ":\t" + arrUDF[i].m_strName );
				pw.println( "Custom Field Value " + (i+1) + ":\t" + arrUDF[i].m_strValue );
			}
			pw.println();
		}

		// The heading text depends on the mode, but the same additional-info lines follow in both
		// cases.
		if ( nProcessingMode == Requester.PAYMENT_CHOICE_GENERAL_INQUIRY )
            pw.println( "Message:" );
		else
            pw.println( "Additional Information:" );

		// The additional info is split on CR and LF, and each piece is printed on its own line
		// indented by a tab.
		ListTokenizer tokens = new ListTokenizer( requester.getAdditionalInfo(), "\r\n" );
		while ( tokens.hasMoreTokens() )
		{
			pw.println( "\t" + tokens.nextToken() );
		}

		// Flushed before reading the StringWriter so that every printed line is in the returned
		// text.
		pw.flush();
		return sw.toString();
	}

    /**
     * Creates compressed MEC file
     *
     * @param   requester   Requester object
     *
     * @return  byte array of compressed MEC file
     * @throws  IOException
     */
    public static byte[] createCompressedMECFile( Requester requester ) throws IOException
    {
        return compressMECFile( createMECFile( requester ) );
    }

	// synchronized, as is decompressMECFile: both use the shared date format
	protected synchronized static byte[] compressMECFile( String strBuff ) throws IOException
	{
        ByteArrayOutputStream destBuff = new ByteArrayOutputStream();

        destBuff.write( s_strMECSignature.getBytes( STRING_ENCODING ) );
        destBuff.write( s_narMECHeader[0] );
        destBuff.write( s_narMECHeader[1] );
        destBuff.write( s_narMECHeader[2] );
        destBuff.write( s_narMECHeader[3] );
        destBuff.write( s_narMECHeader[4] );
        destBuff.write( s_narMECHeader[5] );
        destBuff.write( s_narMECHeader[6] );

        // The mask byte is the sum of the timestamp's bytes kept to 8 bits; bytes summing to 300
        // give 300 & 0xff = 44. decompressMECFile recomputes it with generateXORByte from the same
        // text, so the two sums must stay identical.
        byte[] barrCompressionDate = s_fmtDate.format( new Date() ).getBytes( STRING_ENCODING );
        destBuff.write( barrCompressionDate );
        destBuff.flush();

        int nXORByte = 0;
        for ( int i = 0; i < barrCompressionDate.length; i++ )
            nXORByte = (nXORByte + barrCompressionDate[i]) & 0xff;

        ByteArrayOutputStream byteBuff = new ByteArrayOutputStream();
        // The checksum wraps the deflater, so CRC16 covers the uncompressed text bytes. The XOR
        // mask is applied to the compressed bytes on their way into byteBuff.
        CheckedOutputStream gzipStream =
                new CheckedOutputStream(
                        new DeflaterOutputStream( new XOROutputStream( byteBuff, nXORByte ) ),
                        new CRC16() );
        byte[] barrBody = strBuff.getBytes( STRING_ENCODING );
        gzipStream.write( barrBody, 0, barrBody.length );
        // Closing finishes the deflater and writes its remaining compressed bytes. Without it the
        // body copied on the next lines would be cut short.
        gzipStream.close();
        byteBuff.close();
        destBuff.write( byteBuff.toByteArray() );

        // The 16-bit checksum is stored low byte first, so 0x1234 is written as 0x34 then 0x12.
        long checksum = gzipStream.getChecksum().getValue();
        byte checkByte1 = (byte)( checksum & 0xff );
        byte checkByte2 = (byte)( ( checksum & 0xff00 ) >> 8 );
        destBuff.write( checkByte1 );
        destBuff.write( checkByte2 );

        gzipStream.close();
        destBuff.close();

        return destBuff.toByteArray();
	}

    /**
     * Checks the signature and each header byte, then parses the timestamp only to validate it. It
     * derives the mask from the timestamp, inflates everything between the timestamp and the last
     * two bytes, and compares the CRC of the inflated bytes with those two bytes.
     */
    protected synchronized static String decompressMECFile(byte[] barrCompressedData ) throws ParseException, IOException, DataFormatException
    {
        // In ISO-8859-1 the signature's character count equals its byte count. An array shorter
        // than the fixed prefix fails with an index exception rather than a ParseException.
        String strSig = new String( barrCompressedData,
                0,
                s_strMECSignature.length(),
                STRING_ENCODING );
        if ( !s_strMECSignature.equals( strSig ) )
            throw new ParseException( "Invalid signature.", 0 );

        int nOffset = s_strMECSignature.length();
        int i;
        for ( i = 0; i < s_narMECHeader.length; i++ )
        {
            // Each header int is cast to byte before comparing, so 0xfa matches the stored signed
            // byte -6.
            if ( barrCompressedData[nOffset + i] != (byte)s_narMECHeader[i] )
                throw new ParseException( "Invalid byte in MEC header.", nOffset + i );
        }

        nOffset += s_narMECHeader.length;
        String strCompressionDate = new String( barrCompressedData,
                            nOffset,
                            s_strDateFormat.length(),
                            STRING_ENCODING );
        try
        {
            s_fmtDate.parse( strCompressionDate );
        }
        catch ( ParseException e )
        {
            // The parse offset is shifted by nOffset so that it points into the whole array, not
            // into the date text.
            throw new ParseException( "Invalid date in MEC header: " + e.getMessage(), nOffset + e.getErrorOffset() );
        }

        int nXORByte = generateXORByte( strCompressionDate );

        nOffset += s_strDateFormat.length();
        // The last two bytes are excluded here because they hold the CRC.
        ByteArrayInputStream byteBuff = new ByteArrayInputStream(
                barrCompressedData, nOffset, barrCompressedData.length - nOffset - 2 );
        CheckedInputStream gzipStream =
                new CheckedInputStream(
                        new InflaterInputStream( new XORInputStream( byteBuff, nXORByte ) ),
                        new CRC16() );

        byte[] barrBuff = new byte[256];
        // The capacity of five times the compressed length is only a starting size; the buffer
        // grows if the text is longer.
        StringBuffer strBuff = new StringBuffer( barrCompressedData.length * 5 );
        int nRead = gzipStream.read( barrBuff );
        while ( nRead != -1 )
        {
            // Decoding each chunk separately works because ISO-8859-1 maps every byte to one
            // character, so no character can be split across two reads.
            strBuff.append( new String( barrBuff, 0, nRead, STRING_ENCODING ) );
            nRead = gzipStream.read( barrBuff );
        }
        gzipStream.close();

        long checkSum = gzipStream.getChecksum().getValue();
        int checkByte1 = barrCompressedData[barrCompressedData.length - 2];
        int checkByte2 = barrCompressedData[barrCompressedData.length - 1];

        // Java bytes are signed, so adding 256 restores 0–255; for example, -2 becomes 254. The
        // stored value is then low + 256 × high.
        if ( checkByte1 < 0 ) checkByte1 += 256;
        if ( checkByte2 < 0 ) checkByte2 += 256;
        if ( checkSum != checkByte1 + 256 * checkByte2 )
            throw new DataFormatException( "Bad CRC." );

        return strBuff.toString();
    }

    /**
     * Needs a non-empty merchant URL and a non-empty CertificateFilename parameter; if either is
     * missing it throws CertificateFetchException with code 404 before any network access. The
     * certificate name is resolved relative to the merchant URL, so a relative name replaces the
     * last segment of the base path.
     */
    public static byte[] createEncryptedMECFile(Requester requester, File tempDir, boolean keepTemp) throws Exception
    {
        String strMerchantHomeURL = requester.getMerchantAddress().m_strURL;
        String strCertificateFileName = requester.safeParameter("CertificateFilename");

        if (strMerchantHomeURL.length() == 0)
        {
            throw new CertificateFetchException("No merchant home URL!", HttpURLConnection.HTTP_NOT_FOUND);
        }

        if (strCertificateFileName.length() == 0)
        {
            throw new CertificateFetchException("No certificate file name!", HttpURLConnection.HTTP_NOT_FOUND);
        }
        // The MEC text is built before the certificate is fetched.
        String strMEC = createMECFile(requester);
        URL base = new URL(strMerchantHomeURL);
        URL fullSpec = new URL(base, strCertificateFileName);

        HttpURLConnection conn = (HttpURLConnection) fullSpec.openConnection();

        // Status, message and content type are read first so that they can go into any
        // CertificateFetchException thrown below.
        int nResponseCode = conn.getResponseCode();
        String strResponseMsg = conn.getResponseMessage();
        String strContentType = conn.getContentType();

        InputStream strmIn = conn.getInputStream();
        // The body is saved to a temp file in tempDir before the status is checked, so a failing
        // response's body can be attached to the exception.
        File fileCert = File.createTempFile("cert", ".p7c", tempDir);
        FileOutputStream fstrm = new FileOutputStream(fileCert);

        int nBuffSize = 100;
        byte[] buff = new byte[nBuffSize];

        int nRead = 0;
        while (true)
        {
            nRead = strmIn.read(buff);
            if (nRead == -1)
            {
                break;
            }
            fstrm.write(buff, 0, nRead);
        }
        fstrm.flush();
        fstrm.close();

        // Any status other than 200 is rejected, including other 2xx codes.
        if (nResponseCode != HttpURLConnection.HTTP_OK)
        {
            throw new CertificateFetchException("Certificate not found!",
                fullSpec,
                nResponseCode,
                strResponseMsg,
                strContentType,
                fileCert);
        }

        // validate certificate
        validateCertificate(fileCert, fullSpec, nResponseCode, strResponseMsg, strContentType);

        // The native encryptor reads the certificate from the file path. The temp file is removed
        // only here, after encryption succeeds and when keepTemp is false; exceptions thrown above
        // leave it on disk.
        byte[] barrEncryptedBytes = encrypt(fileCert.getAbsolutePath(), strMEC.getBytes(STRING_ENCODING));
        if (!keepTemp)
        {
            fileCert.delete();
        }
        return barrEncryptedBytes;
    }


    /**
     *  Synchronized call into the native encryptor
     */
    private synchronized static byte[] encrypt( String strCertificateFileName, byte[] order ) throws Exception
    {
        // The class-level lock lets only one thread at a time into the native call. It is the same
        // monitor that compressMECFile and decompressMECFile use.
        return ecSecureJNI.encryptData(strCertificateFileName, order);
    }

    /**
     * Parses the downloaded file with the X.509 factory, requires exactly one certificate and
     * checks that it is valid now. Expired and not-yet-valid certificates become a
     * CertificateFetchException with the extra true flag; any other failure becomes one without
     * that flag.
     */
    private static void validateCertificate(File fileCert,
                                            URL fullURL,
                                            int nResponseCode,
                                            String strResponseMessage,
                                            String strContentType) throws CertificateFetchException
    {
        try
        {
            FileInputStream strm = new FileInputStream(fileCert);

            // Get the X.509 certificate factory
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Collection col = cf.generateCertificates( strm );
            // A wrong count throws CertificateParsingException, which the final catch turns into
            // an "Invalid certificate" failure.
            if (col.size() != 1)
            {
                throw new CertificateParsingException(
                    "Only one certificate expecetd and found: " + col.size() );
            }
            Iterator it = col.iterator();
            X509Certificate cert = (X509Certificate)it.next();
            cert.checkValidity();
        }
        catch (CertificateExpiredException ce)
        {
            throw new CertificateFetchException(
                "Expired certificate: " + ce.getMessage(),
                fullURL,
                nResponseCode,
                strResponseMessage,
                strContentType,
                fileCert, true);
        }
        catch (CertificateNotYetValidException cv)
        {
            throw new CertificateFetchException(
                "Not yet valid certificate: " + cv.getMessage(),
                fullURL,
                nResponseCode,
                strResponseMessage,
                strContentType,
                fileCert, true);
        }
        catch (Exception cpe)
        {
            throw new CertificateFetchException(
                "Invalid certificate: " + cpe.getMessage(),
                fullURL,
                nResponseCode,
                strResponseMessage,
                strContentType,
                fileCert);

        }
    }

	/**
	 * Removes only the space character; tabs and other whitespace are kept.
	 */
	private static String stripSpaces( String strText )
	{
		int nLen = strText.length();
		StringBuffer buffStripped = new StringBuffer( nLen );
		for ( int i=0; i<nLen; i++ )
		{
			char ch = strText.charAt(i);
			if ( ch != ' ' )
			{
				buffStripped.append(ch);
			}
		}
		return buffStripped.toString();
	}

    /**
     * Applies the same running sum as compressMECFile but uses getBytes() with the default
     * charset. The timestamp contains only digits, '/', ':' and a space, so its bytes, and
     * therefore the sum, come out the same.
     */
    protected static int generateXORByte( String strText )
    {
        int nXORVal = 0;
        byte[] arrBytes = strText.getBytes();
        for (int i=0; i<arrBytes.length; i++)
        {
            nXORVal = (nXORVal + arrBytes[i]) & 0xff;
        }
        return nXORVal;
    }

    /**
     * The signature, these header bytes and the timestamp width are written and checked by both
     * directions. Changing any of them makes files written under the old values unreadable.
     */
    private static final int[] s_narMECHeader = new int[] { 0x1a, 0x01, 0x23, 0xfa, 0x67, 0x01, 0x01 };
    private static final String s_strDateFormat = "MM/dd/yyyy HH:mm:ss";
    /**
     * The pattern's length, 19, equals the formatted length for four-digit years;
     * decompressMECFile uses that length to cut the timestamp out of the header.
     */
    private static final SimpleDateFormat s_fmtDate = new SimpleDateFormat( s_strDateFormat );
    private static final String s_strMECSignature =
            "ObraLia File. COPYRIGHT ObraLia Technologies Inc.   All Rights Reserved.";
    /**
     * A single-byte charset keeps character counts equal to byte counts, which the header offsets
     * rely on.
     */
    private final static String STRING_ENCODING = "ISO-8859-1";

}
