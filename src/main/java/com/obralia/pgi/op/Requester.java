/*
 * Reads one payment request out of a ParameterSet of named string parameters and turns it into
 * typed order, merchant, shopper, tax, shipping and custom-field data. Every getter goes through
 * safeParameter on m_psetParams, so a subclass must fill that set before any getter runs; logging
 * and the order number are left to the subclass. Addresses, tax entries, custom fields and the
 * item iterator are built on first request and cached in protected fields, so later calls return
 * the same objects. Status methods combine several raw fields, as getChargeStatus does with the
 * payment choice, the approval flag and the transaction type.
 */
package com.obralia.pgi.op;

import com.obralia.util.http.ParameterSet;

import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 *	Requester abstract class is a parent for request parsers such as
 *	StandardRequest. It reads order, merchant and shopper data from
 *	the request parameters.
 */
public abstract class Requester
{
//--------------------------------------------------------------------------
//	parameter accessor methods
//--------------------------------------------------------------------------
	public String safeParameter(String in_strName)
	{
		// Callers in this class call length(), equals() and compareToIgnoreCase() on the result
		// without a null check, so every parameter they read is expected to come back as a
		// non-null string.
		return m_psetParams.getParam(in_strName);
	}

	public boolean hasParameter(String in_strName)
	{
		// True only when the parameter exists and its value is non-empty; an empty value counts as
		// absent here, unlike in hasNonNullParameter.
		return m_psetParams.hasParam(in_strName) &&
				m_psetParams.getParam(in_strName).length() > 0;
	}

	public boolean hasNonNullParameter(String in_strName)
	{
		// True for any parameter present in the set, including one whose value is empty.
		return m_psetParams.hasParam(in_strName);
	}

//--------------------------------------------------------------------------
//	general references
//--------------------------------------------------------------------------
	public abstract void logError(String in_strError);

    public abstract void logError(String in_strError, Throwable in_exc);

	public abstract String getLog();

	public abstract String getOrderNumber();

	public boolean ignoreRequest() { return false; }

	public String getWorkspace()
	{
		return safeParameter("E_WorkspaceName");
	}

//--------------------------------------------------------------------------
//	merchant information
//--------------------------------------------------------------------------
	public String getGatewayName()
	{
		return safeParameter("Merchant_ProcessorID");
	}

	public String getGatewayParams()
	{
		return safeParameter("Merchant_ProcessorParameters");
	}

	public String getGatewayProfile()
	{
		return safeParameter("Merchant_ProcessorProfileID");
	}

	public String getIDVFirm()
	{
		// Returns "2" when the billing company name is non-empty and "1" otherwise, so a blank
		// company field selects "1".
		return (safeParameter("Shopper_BillTo_CompanyName").length() > 0)?
				"2": "1";
	}

//--------------------------------------------------------------------------
//	order information
//--------------------------------------------------------------------------
	public String getCurrencyName()
	{
		return safeParameter("Order_CurrencyName");
	}

	public String getCurrencyCode()
	{
		return safeParameter("Order_CurrencyCode");
	}

	public boolean isApproved()
	{
		// Case-insensitive, so "Yes", "yes" and "YES" all count as approved; any other value,
		// including an empty one, does not.
		return (safeParameter("Transaction_Approved").compareToIgnoreCase("Yes") == 0);
	}

	public String getTransactionTypeName()
	{
		return safeParameter("Transaction_Type");
	}

	public static final int TRANSACTIONTYPE_PURCHASE	= 0;
	public static final int TRANSACTIONTYPE_PREAUTHORIZE= 1;

	public int getTransactionType()
	{
		String	strType = getTransactionTypeName();
		// Exact, case-sensitive match: "Purchase" or an empty value falls to the error branch,
		// which logs and returns -1, a value that matches neither constant.
		if (strType.equals("preauth"))
			return TRANSACTIONTYPE_PREAUTHORIZE;
		else if (strType.equals("purchase"))
			return TRANSACTIONTYPE_PURCHASE;
		else
		{
			logError("Invalid transaction type: " + strType);
			return -1;
		}
	}

	public String getPaymentChoiceName()
	{
		return safeParameter("Shopper_PaymentChoice");
	}

	public static final int	PAYMENT_CHOICE_ONLINE			= 0;
	public static final int PAYMENT_CHOICE_OFFLINE			= 1;
	public static final int	PAYMENT_CHOICE_OTHER			= 2;
	public static final int	PAYMENT_CHOICE_ITEM_INQUIRY		= 3;
	public static final int PAYMENT_CHOICE_GENERAL_INQUIRY	= 4;

	public int getPaymentChoice()
	{
		String strChoice = getPaymentChoiceName();

		// Case-sensitive match against the five known names; anything else is logged and yields
		// -1, which getChargeStatus handles in its default branch.
		if (strChoice.equals("online"))
			return PAYMENT_CHOICE_ONLINE;
		else if (strChoice.equals("offline"))
			return PAYMENT_CHOICE_OFFLINE;
		else if (strChoice.equals("other"))
			return PAYMENT_CHOICE_OTHER;
		else if (strChoice.equals("item_inquiry"))
			return PAYMENT_CHOICE_ITEM_INQUIRY;
		else if (strChoice.equals("general_inquiry"))
			return PAYMENT_CHOICE_GENERAL_INQUIRY;
		else
		{
			logError("Invalid payment choice: " + strChoice);
			return -1;
		}
	}

	protected static final String PAYMENT_DECLINED		= "Payment Declined";
	protected static final String PAYMENT_RECEIVED		= "Payment Received";
	protected static final String PAYMENT_PREAUTH		= "Payment Preauthorized";
	protected static final String PAYMENT_NOTRECEIVED	= "Payment Not Received Yet";
	protected static final String PAYMENT_ITEMINQUIRY	= "Inquiry";

	public String getChargeStatus()
	{
		// Only the online choice looks at approval and transaction type; offline and other both
		// mean not yet received, and both inquiry kinds map to one status. For example, choice
		// "online" with Transaction_Approved "yes" and type "preauth" gives PAYMENT_PREAUTH, while
		// the same request with approval "No" gives PAYMENT_DECLINED whatever the type.
		switch(getPaymentChoice())
		{
		case PAYMENT_CHOICE_ONLINE:
			if (isApproved())
				switch(getTransactionType())
				{
				case TRANSACTIONTYPE_PURCHASE:
					return PAYMENT_RECEIVED;
				case TRANSACTIONTYPE_PREAUTHORIZE:
					return PAYMENT_PREAUTH;
				// Reached when getTransactionType returned -1; that call has already logged once,
				// so an unknown type produces two log entries and an empty status.
				default:
					logError("Unknown transaction type: " + getTransactionTypeName());
					return ""; 
				}
			else
				return PAYMENT_DECLINED;
		case PAYMENT_CHOICE_OFFLINE:
		case PAYMENT_CHOICE_OTHER:
			return PAYMENT_NOTRECEIVED; 
		case PAYMENT_CHOICE_ITEM_INQUIRY:
		case PAYMENT_CHOICE_GENERAL_INQUIRY:
			return PAYMENT_ITEMINQUIRY;
		// As with the type, getPaymentChoice has already logged, so an unknown choice is logged
		// twice and the status is an empty string.
		default:
			logError("Unknown payment choice: " + getPaymentChoiceName());
			return ""; 
		}
	}

	public String getAuthorizationCode()
	{
		return safeParameter("Transaction_AuthorizationNumber");
	}

	public String getApprovalText()
	{
		return safeParameter("Transaction_Approval_Text");
	}

	public boolean showThankYouPage()
	{
		// Unlike isApproved, this uses equalsIgnoreCase against the value itself, so any casing of
		// "Yes" turns the page on.
		return safeParameter("PGI_ThankYouPage").equalsIgnoreCase("Yes");
	}

	public boolean forwardThankYouPage()
	{
		// Uses hasParameter, so an empty PGI_ForwardProjectID means no forwarding.
		return hasParameter("PGI_ForwardProjectID");
	}

	public String getTotal()
	{
		return safeParameter("Order_TotalPrice");
	}

//--------------------------------------------------------------------------
//	order item enumerator
//--------------------------------------------------------------------------
	protected ItemIterator m_iterItem = null;

    public String getCCType()
    {
        return safeParameter("Ecom_Payment_Card_Type");
    }

    public String getCCHolder()
    {
        return safeParameter("Ecom_Payment_Card_Name");
    }

    public String getCCNumber()
    {
        return safeParameter("Ecom_Payment_Card_Number");
    }

    /**
     * Produces month/day/year, or month/year when no day is given, and pads a one-digit month or
     * day with a zero. For example, month "3", day "9" and year "29" give "03/09/29", and without
     * the day "03/29". The year is copied as given and is never padded or shortened.
     */
    public String getCCExpiryDate()
    {
        String day = safeParameter("Ecom_Payment_Card_ExpDate_Day");
        String month = safeParameter("Ecom_Payment_Card_ExpDate_Month");
        String year = safeParameter("Ecom_Payment_Card_ExpDate_Year");

        // add leading zero to one digit 'month' at worst.
        // but only if at least one date component is set;
        // otherwise return empty string.
        StringBuffer sbResult = new StringBuffer(10);
        // All three parts blank means no expiry at all; the defaults below apply only when at
        // least one part is present, so a lone day still yields a full month and year.
        if (day.length() == 0 && month.length() == 0 && year.length() == 0)
        	return "";

		// if no month is defined, assume December.
		// to prevent lost transactions for the merchant.
        if (month.length() == 0)
        {
			logError("Expiry month is missing! Using 12 by default.");
			month = "12";
        }

		// if no year is defined, assume current year.
		// to prevent lost transactions for the merchant.
        if (year.length() == 0)
        {
			logError("Expiry year is missing! Using current year by default.");
			// Takes the four-digit current year from a Calendar in the default time zone, so a
			// defaulted year always has four digits even when the other parts use short forms.
			year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
        }

        // Only one-character values are padded; a month that is already two characters long, or is
        // not numeric, is copied unchanged.
        if (month.length() == 1)
            sbResult.append("0");
        sbResult.append(month);
        sbResult.append("/");
        if (day.length() > 0)
        {
        	if (day.length() == 1)
        		sbResult.append("0");
            sbResult.append(day);
           	sbResult.append("/");
        }
        sbResult.append(year);
        return sbResult.toString();
    }

	public String getMerchantNumber()
	{
		return safeParameter("Merchant_UniqueID");
	}

    /**
     * The iterator is built once from the Order_Item* parameters and then reused; later calls
     * rewind it with reset(), so each caller starts at the first item but all callers share one
     * position.
     */
    public ItemIterator getItems()
    {
        if (m_iterItem == null)
        {
        	// The shipping index passed on is zero-based: ShippingMethod "1" gives 0 and "3" gives
        	// 2. With no ShippingMethod it stays 0, and a malformed value also ends at 0 because
        	// getShippingMethod then returns 1.
        	int nShippingMethod = 0;
        	if (hasShippingInfo())
        		nShippingMethod = getShippingMethod() - 1;

            m_iterItem = new ItemIterator(nShippingMethod,
            							safeParameter("Order_ItemName"),
            							safeParameter("Order_ItemID"),
                                        safeParameter("Order_ItemCode"),
            							safeParameter("Order_ItemListPrice"),
            							safeParameter("Order_ItemQuantity"),
            							safeParameter("Order_ItemPromotion"),
            							safeParameter("Order_ItemTaxable"),
            							safeParameter("Order_ItemWeight"),
            							safeParameter("Order_ItemUnit"),
            							safeParameter("Order_ItemShipping"),
                                        safeParameter("Order_ItemOptions"),
            							true
            );
        }
        else
            m_iterItem.reset();

        return m_iterItem;
    }

	public String getAdditionalInfo()
	{
		return safeParameter("Order_AddInfo");
	}

//--------------------------------------------------------------------------
//	addresses
//--------------------------------------------------------------------------
	protected PersonAddress m_addrShipping = null;
	protected PersonAddress m_addrMerchant = null;
	protected PersonAddress m_addrBilling = null;

	/**
	 * Built once from the Merchant_* parameters and cached; the merchant address gets no first,
	 * last or full name.
	 */
	public PersonAddress getMerchantAddress()
	{
		if (m_addrMerchant != null)
			return m_addrMerchant;

		PersonAddress rtn = new PersonAddress();
		rtn.m_strCompany = safeParameter("Merchant_CompanyName");
		rtn.m_strAddress1 = safeParameter("Merchant_Postal_Street_Line1");
		rtn.m_strAddress2 = safeParameter("Merchant_Postal_Street_Line2");
		rtn.m_strCity = safeParameter("Merchant_Postal_City");
		rtn.m_strProvince = safeParameter("Merchant_Postal_StateProv");
		rtn.m_strPostalCode = safeParameter("Merchant_Postal_PostalCode");
		rtn.m_strCountry = safeParameter("Merchant_Postal_CountryName");
		rtn.m_strTelephone = safeParameter("Merchant_Telecom_Phone_Number");
		rtn.m_strFax = safeParameter("Merchant_Telecom_Fax_Number");
		rtn.m_strEmail = safeParameter("Merchant_Online_Email");
		rtn.m_strURL = safeParameter("Merchant_Home_URL");

		// chip off everything after first comma in email (should bounce, if not appropriate)
		int nComma = rtn.m_strEmail.indexOf(',');
		if (nComma > 0)
			rtn.m_strEmail = rtn.m_strEmail.substring(0, nComma);

    	m_addrMerchant = rtn;
    	return rtn;
	}

    public boolean isShippingSameAsBilling()
    {
    	String strValue = safeParameter("Shopper_ShipTo_SameAsBilling");
    	// Exact match on "Yes"; "yes" or an empty value returns false, and every value other than
    	// "No" is logged first.
    	if (strValue.equals("Yes"))
    		return true;
    	else
    	{
    		if (!strValue.equals("No"))
  	        	logError("Unexpected value for 'Shopper_ShipTo_SameAsBilling': " +
  	        						strValue + " (Yes - same, No - diferent)");
    		return false;
    	}
    }

    public PersonAddress getShippingAddress()
    {
        if (m_addrShipping != null)
            return m_addrShipping;

        // When shipping equals billing, the cached shipping field holds the same PersonAddress
        // object as the billing field, so a change made through one shows in both.
        if (isShippingSameAsBilling())
        {
            m_addrShipping = getBillingAddress();
            return m_addrShipping;
        }

        PersonAddress rtn = new PersonAddress();

        // address
        rtn.m_strFirstName = safeParameter("Ecom_ShipTo_Postal_Name_First");
        rtn.m_strLastName = safeParameter("Ecom_ShipTo_Postal_Name_Last");
        // Joining with a space and then trimming avoids a stray space when one name part is blank;
        // "Jo" and "" give "Jo".
        rtn.m_strFullName = (rtn.m_strFirstName + " " + rtn.m_strLastName).trim();
        rtn.m_strCompany = safeParameter("Shopper_ShipTo_CompanyName");
        rtn.m_strAddress1 = safeParameter("Ecom_ShipTo_Postal_Street_Line1");
        rtn.m_strAddress2 = safeParameter("Ecom_ShipTo_Postal_Street_Line2");
        rtn.m_strCity = safeParameter("Ecom_ShipTo_Postal_City");
        rtn.m_strProvince = safeParameter("Ecom_ShipTo_Postal_StateProv");
        rtn.m_strPostalCode = safeParameter("Ecom_ShipTo_Postal_PostalCode");
        rtn.m_strCountry = safeParameter("Shopper_ShipTo_Postal_CountryName");

        // other information
        rtn.m_strTelephone = safeParameter("Ecom_ShipTo_Telecom_Phone_Number");

        // Only a telephone number is read as contact data here, so fax and email stay unset on a
        // separately entered shipping address.
        m_addrShipping = rtn;
        return rtn;
    }

    public PersonAddress getBillingAddress()
    {
        if (m_addrBilling != null)
            return m_addrBilling;

        PersonAddress rtn = new PersonAddress();

        // address
        rtn.m_strFirstName = safeParameter("Ecom_BillTo_Postal_Name_First");
        rtn.m_strLastName = safeParameter("Ecom_BillTo_Postal_Name_Last");
        rtn.m_strFullName = (rtn.m_strFirstName + " " + rtn.m_strLastName).trim();
        rtn.m_strCompany = safeParameter("Shopper_BillTo_CompanyName");
        rtn.m_strAddress1 = safeParameter("Ecom_BillTo_Postal_Street_Line1");
        rtn.m_strAddress2 = safeParameter("Ecom_BillTo_Postal_Street_Line2");
        rtn.m_strCity = safeParameter("Ecom_BillTo_Postal_City");
        rtn.m_strProvince = safeParameter("Ecom_BillTo_Postal_StateProv");
        rtn.m_strPostalCode = safeParameter("Ecom_BillTo_Postal_PostalCode");
        rtn.m_strCountry = safeParameter("Shopper_BillTo_Postal_CountryName");

        // other information
        rtn.m_strTelephone = safeParameter("Ecom_BillTo_Telecom_Phone_Number");
        rtn.m_strFax = safeParameter("Ecom_BillTo_Telecom_Fax_Number");
        rtn.m_strEmail = safeParameter("Ecom_BillTo_Online_Email");

        m_addrBilling = rtn;
        return rtn;
    }

    //--------------------------------------------------------------------------
    //	taxes and shipping
    //--------------------------------------------------------------------------
	protected TaxInfo[] m_infoarTax = null;

	public TaxInfo[] getTaxInfo()
	{
		// A null result, meaning no tax types, is not cached, so each call made when there are no
		// taxes scans the parameters again.
		if (m_infoarTax != null)
			return m_infoarTax;

		// check for maxcount tax elements; find out how many you've got (unfortunately,
		//  can't assume the number will be continuous)
		int nMaxCount;
		// Scans down from index 6 for the highest TaxTypeN with a non-empty value; indexes above 6
		// are never seen. Because numbering may have gaps, the array covers 1 up to the highest
		// found: with TaxType1 and TaxType3 present the result has three entries, the second built
		// from the absent TaxType2 fields.
		for (nMaxCount = 6; nMaxCount > 0; nMaxCount--)
			if (hasParameter("TaxType"+ nMaxCount))
			    break;
		if (nMaxCount == 0)
		    return null;

		TaxInfo[] rtnarTax = new TaxInfo[nMaxCount];
		for (int nIndex = 0; nIndex < rtnarTax.length; nIndex++)
		{
			// Entry nIndex holds the parameters numbered nIndex + 1, so each array position equals
			// the bit position that adjustTaxCode reads from the tax code.
			rtnarTax[nIndex] = new TaxInfo(	safeParameter("TaxType"+ (nIndex + 1)),
											safeParameter("TaxRate"+ (nIndex + 1)),
											safeParameter("TaxSummary"+ (nIndex + 1)),
											safeParameter("TaxCount"+ (nIndex + 1)));
		}

		m_infoarTax = rtnarTax;
		return rtnarTax;
	}

    public boolean hasShippingInfo()
    {
        return safeParameter("ShippingMethod").length() > 0;
    }

    public String getShippingBase()
    {
        return safeParameter("ShippingBase");
    }

    public String getShippingRate()
    {
        return safeParameter("ShippingRate");
    }

    /**
     * Converts a tax bit mask indexed over all tax entries into one indexed only over the entries
     * whose count flag is set, dropping uncounted taxes and closing the gaps they leave. Returns 0
     * when there are no tax entries.
     */
    public int adjustTaxCode(int inTaxCode)
    {
    	// get tax definition
    	TaxInfo[] infoarTax = getTaxInfo();
        if (infoarTax == null)
            return 0;

        // calculate taxable/non-taxable masks
        BitSet bsetUsed = new BitSet(infoarTax.length);
        BitSet bsetCount = new BitSet(infoarTax.length);
        for (int nIndex = 0, nTaxableFlag = 1; nIndex < infoarTax.length; nIndex++, nTaxableFlag <<= 1)
		{
			if (infoarTax[nIndex].m_bCount)
			    bsetUsed.set(nIndex);
			if ((inTaxCode & nTaxableFlag) != 0)
			    bsetCount.set(nIndex);
		}

		// now count the tax; only counted taxes get a bit position
		int rtn = 0, nRealFlag = 1;
	    // For example, with count flags Yes, No, Yes and inTaxCode 5 (binary 101), bsetUsed is
	    // {0,2} and bsetCount is {0,2}. Index 0 adds 1 and moves the flag to 2, index 1 is skipped
	    // without moving it, and index 2 adds 2, so the result is 3 (binary 11). Looping to
	    // bsetUsed.length() stops after the highest counted tax.
	    for (int nIndex = 0; nIndex < bsetUsed.length(); nIndex++)
		    if (bsetUsed.get(nIndex))
		    {
		        if (bsetCount.get(nIndex))
		            rtn += nRealFlag;
		        nRealFlag <<= 1;
		    }

		return rtn;
    }

    public int getShippingTaxCode()
    {
        try
        {
	        // ShippingTaxable uses the same bit layout as inTaxCode; an empty or non-numeric value
	        // throws, is logged and becomes 0, meaning no tax applies to shipping.
	        int nTaxCode = Integer.parseInt(safeParameter("ShippingTaxable"));
	        return adjustTaxCode(nTaxCode);
        }
        catch (NumberFormatException ex)
        {
        	logError("Malformed ShippingTaxable: " + ex);
        	return 0;
        }
    }

    public String getShippingCalculation()
    {
        return safeParameter("ShippingCalculation");
    }

    public String getShippingSummary()
    {
        return safeParameter("ShippingSummary");
    }

    public int getShippingMethod()
    {
        try
        {
            // An empty or malformed value falls back to 1, which getItems turns into shipping
            // index 0.
            return Integer.parseInt(safeParameter("ShippingMethod"));
        }
        catch (NumberFormatException ex)
        {
        	logError("Malformed ShippingMethod: " + ex);
        	return 1;
        }
    }

    public String getShippingMethodDesc()
    {
        return safeParameter("ShippingMethodDesc");
    }

//--------------------------------------------------------------------------
//	user-defined fields
//--------------------------------------------------------------------------
	protected UDFInfo[] m_infoarUDF = null;

	public UDFInfo[] getUDFInfo()
	{
		if (m_infoarUDF != null)
			return m_infoarUDF;

		// check for maxcount user-defined fields; find out how many you've got (unfortunately,
		//  can't assume the number will be continuous)
		int nMaxCount;
		// Same downward scan as getTaxInfo, except that a slot counts when either its name or its
		// value is non-empty. Gaps below the highest slot become entries with empty strings, and a
		// null result is again not cached.
		for (nMaxCount = 6; nMaxCount > 0; nMaxCount--)
			if (hasParameter("UDF_Name"+ nMaxCount) ||
				hasParameter("UDF_Value"+ nMaxCount))
				break;
		if (nMaxCount == 0)
			return null;

		UDFInfo[] rtnarUDF = new UDFInfo[nMaxCount];
		for (int nIndex = 0; nIndex < rtnarUDF.length; nIndex++)
		{
			rtnarUDF[nIndex] = new UDFInfo(	safeParameter("UDF_Name"+ (nIndex + 1)),
											safeParameter("UDF_Value"+ (nIndex + 1)));
		}

		m_infoarUDF = rtnarUDF;
		return rtnarUDF;
	}

//--------------------------------------------------------------------------
//	internals
//--------------------------------------------------------------------------
	public String getSchemaVersion()
	{
		return safeParameter("PGI_SchemaVersion");
	}

	/**
	 * Set when the request object is created; StandardRequest uses its millisecond value as the
	 * fallback order number.
	 */
	protected Date m_dateTStamp = new Date();
	public Date getTimeStamp() { return m_dateTStamp; }

	// logging
	protected BigDecimal	m_bignLogEntryID = null;

	/**
	 * The log entry ID stays null until setLogEntryID is called, and hasLogEntryID reports exactly
	 * that.
	 */
	public boolean hasLogEntryID()      { return m_bignLogEntryID != null; }
    public void setLogEntryID( BigDecimal in_bignID )
    {
        m_bignLogEntryID = in_bignID;
    }
    public BigDecimal getLogEntryID()   { return m_bignLogEntryID; }


//--------------------------------------------------------------------------
//	locale variables
//--------------------------------------------------------------------------
	public String getLocaleLanguage()
	{
		// Defaults to "en" when the language parameter is missing or empty. The country has no
		// default, so a missing country gives a Locale with an empty country part.
		if (hasParameter("SiteLocale_Language"))
			return safeParameter("SiteLocale_Language");
		return "en";
	}

	public String getLocaleCountry()
	{
		return safeParameter("SiteLocale_Country");
	}

	public Locale getLocale()
	{
		return new Locale(getLocaleLanguage(), getLocaleCountry());
	}

//--------------------------------------------------------------------------
//	base classes
//--------------------------------------------------------------------------
	protected ParameterSet	m_psetParams;	// request parameters
	protected ParameterSet	m_psetCGIs;		// context parameters
	protected ParameterSet	m_psetHeaders;	// request headers

	/**
	 * The three sets stay null until a subclass assigns them, and m_psetParams must be set before
	 * any parameter getter above is called.
	 */
	public ParameterSet getParams()		{ return m_psetParams; }
	public ParameterSet getCGIs()		{ return m_psetCGIs; }
	public ParameterSet getHeaders()	{ return m_psetHeaders; }
}
