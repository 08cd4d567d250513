/*
 * Adapts the shared request handling to one payment processor's callback: it reads the posted
 * parameters and adds them to the FreeMarker template model under the request hash. The static
 * init must run before any billing address is built, since it loads the country and province
 * lookup tables that getBillingAddress reads on every call. initializeModel builds on the base
 * class model and fills fields from the accessor methods, all of which read parameters through
 * safeParameter. ignoreRequest lets the caller drop callbacks whose referer is not the processor's
 * script.
 */
package com.obralia.pgi.op.is;

import com.obralia.pgi.op.PersonAddress;
import com.obralia.pgi.op.StandardRequest;

import freemarker.template.SimpleHash;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * This class overrides the main <i>StandardRequest</i> class to provide any functionality
 * necessary for the "IS" escape response (Payment Processor).
 */
public class ISRequest extends StandardRequest
{
    public ISRequest(HttpServletRequest p_request)
    {
        super(p_request);
    }

    /**
     * Adds the InternetSecure values to the template model; called once the request has its
     * logger, which takes unknown country and province codes.
     */
    public void initializeModel()
    {
        // Runs the base setup first; the request hash fetched next is read from m_model after that
        // call.
        super.initializeModel();

        try {
            // A TemplateModelException here or from any put below ends the filling early and is
            // only logged; values already added stay in the model. The country code is read
            // straight from the parameter because getBillingAddress replaces the code in the
            // address with its display name.
            SimpleHash model_request = (SimpleHash)m_model.get("request");

            // The values below are added to the template model under the <strong>request</strong> variable.

            // Additional order information
            model_request.put("Order_AddInfo", getAdditionalInfo());

            // This will contain the approval text
            model_request.put("Transaction_Approval_Text", getApprovalText());

            // The authorization code
            model_request.put("Transaction_AuthorizationNumber", getAuthorizationCode());

            // The credit card holder
            model_request.put("Ecom_Payment_Card_Name", getCCHolder());

            // The type of credit card
            model_request.put("Ecom_Payment_Card_Type", getCCType());

            // The type of transaction
            model_request.put("Transaction_Type", "purchase");

            // Whether the transaction was approved or not; use "Yes" to signal approval
            model_request.put("Transaction_Approved", isApproved() ? "Yes" : "No");

            // The billing address
            PersonAddress address = getBillingAddress();

            // First line of the address
            model_request.put("Ecom_BillTo_Postal_Street_Line1", address.m_strAddress1);

            // Second line of the address
            model_request.put("Ecom_BillTo_Postal_Street_Line2", address.m_strAddress2);

            // City
            model_request.put("Ecom_BillTo_Postal_City", address.m_strCity);

            // Company
            model_request.put("Shopper_BillTo_CompanyName", address.m_strCompany);

            // Country code
            model_request.put("Ecom_BillTo_Postal_CountryCode", safeParameter("CustomerCountry"));

            // Country (name)
            model_request.put("Shopper_BillTo_Postal_CountryName", address.m_strCountry);

            // E-mail address
            model_request.put("Ecom_BillTo_Online_Email", address.m_strEmail);

            // Fax number
            model_request.put("Ecom_BillTo_Telecom_Fax_Number", address.m_strFax);

            // First name
            model_request.put("Ecom_BillTo_Postal_Name_First", address.m_strFirstName);

            // Last name
            model_request.put("Ecom_BillTo_Postal_Name_Last", address.m_strLastName);

            // Prefix (mr, miss, etc.)
            model_request.put("Ecom_BillTo_Postal_Name_Prefix", address.m_strPrefixName);

            // The telephone number
            model_request.put("Ecom_BillTo_Telecom_Phone_Number", address.m_strTelephone);

            // State/province
            model_request.put("Ecom_BillTo_Postal_StateProv", address.m_strProvince);

            // Postal code (zip)
            model_request.put("Ecom_BillTo_Postal_PostalCode", address.m_strPostalCode);

        }
        catch (TemplateModelException e) {
            logError("Cannot retrieve 'request' object in template model: " + e);
        }
    }

    /**
     * Checks if an incoming request should be ignored, i.e. if its referer is not the
     * internetsecure.cgi script.
     *
     * @return whether the request should be ignored or not.
     */
    public boolean ignoreRequest()
    {
        // Case-insensitive substring test: any referer that contains /internetsecure.cgi, in any
        // letter case and anywhere in the URL, is accepted.
        return safeParameter("RefererURL").toLowerCase().indexOf("/internetsecure.cgi") == -1;
    }

    // Commonly used functions over incoming parameters:

    /**
     * Retrieves additional payment information.
     *
     * @return additional payment information.
     */
    public String getAdditionalInfo()
    {
        String strNew;
        try {
            // Decodes the parameter once more, so a%20b becomes "a b" and a plus sign becomes a
            // space. On any exception the raw value is returned and the failure is logged.
            strNew = URLDecoder.decode(safeParameter("Order_AddInfo"));
        }
        catch (Exception e) {
            strNew = safeParameter("Order_AddInfo");
            logError("Cannot decode Order_AddInfo=" + strNew + ": " + e);
        }
        return strNew;
    }

    /**
     * Retrieves a user-friendly text describing the processing result. Use this
     * for user-feedback.
     *
     * @return a brief explanation of the processing result
     */
    public String getApprovalText()
    {
        return safeParameter("NiceVerbage");
    }

    /**
     * Retrieves the authorization code parameter in a payment.
     *
     * @return the authorization code
     */
    public String getAuthorizationCode()
    {
        return safeParameter("receiptnumber");
    }

    /**
     * Parses and determines whether the payment was successfully processed.
     *
     * @return true if the payment was approved.
     */
    public boolean isApproved()
    {
        // Approval is a suffix test on Verbage, so a value such as "Transaction Approved" counts,
        // while "approved" in lower case or "Approved." with trailing punctuation does not.
        return safeParameter("Verbage").endsWith("Approved");
    }

    /**
     * Retrieves a value indicating the type of transaction that was processed.
     *
     * @return the transaction type
     */
    public int getTransactionType()
    {
        // Always reports a purchase, matching the fixed Transaction_Type value put into the model.
        return TRANSACTIONTYPE_PURCHASE;
    }

    /**
     * Retrieves the specific type of credit card used for payment processing.
     *
     * @return a text indicating the type of credit card that was processed
     */
    public String getCCType()
    {
        return safeParameter("CardType");
    }

    /**
     * Retrieves whatever name has been accepted as card holder name.
     *
     * @return the credit card's owner entered by the user.
     */
    public String getCCHolder()
    {
        return safeParameter("CardHolder");
    }

    /**
     * Retrieves the billing address for payment processing.
     *
     * @return the billing address
     */
    public PersonAddress getBillingAddress()
    {
        PersonAddress address = new PersonAddress();

        // The callback carries both combined customer fields and separate Ecom fields; the
        // comparisons below decide which to use.
        String strPrefix         = safeParameter("Ecom_BillTo_Postal_Name_Prefix");
        String strName           = safeParameter("CustomerName");
        String strFirstName      = safeParameter("Ecom_BillTo_Postal_Name_First");
        String strLastName       = safeParameter("Ecom_BillTo_Postal_Name_Last");
        String strAddress        = safeParameter("CustomerAddress");
        String strLine1          = safeParameter("Ecom_BillTo_Postal_Street_Line1");
        String strLine2          = safeParameter("Ecom_BillTo_Postal_Street_Line2");

        // Fill up the full name
        address.m_strFullName = strName;

        // Fill up individual names -- prefix, first name, last name
        String strFullName = (strPrefix + " " +
                              strFirstName + " " +
                              strLastName).trim();
        // Uses the separate fields when CustomerName is a prefix of prefix, first and last name
        // joined by single spaces. With prefix Mr, first John and last Smith, the CustomerName "Mr
        // John Smith" matches, while "Jane Doe" falls to the split below. An empty CustomerName
        // always matches.
        if (strName.equals(strFullName.substring(0,
                                                 Math.min(strName.length(),
                                                          strFullName.length())))) {
            address.m_strPrefixName = strPrefix;
            address.m_strFirstName  = strFirstName;
            address.m_strLastName   = strLastName;
        }
        else {
            // Split at the last white-space
            int iSpace = strName.lastIndexOf(' ');
            if (iSpace == -1) {
                address.m_strLastName = strName;
            }
            else {
                address.m_strFirstName = strName.substring(0, iSpace);
                address.m_strLastName  = strName.substring(iSpace + 1);
            }
        }

        // Company
        address.m_strCompany = safeParameter("CustomerCompany");

        // Street address
        String strFullAddress = (strLine1 + " " +
                                 strLine2).trim();
        if (strAddress.equals(strFullAddress)) {
            address.m_strAddress1 = strLine1;
            address.m_strAddress2 = strLine2;
        }
        else {
            address.m_strAddress1 = safeParameter("CustomerAddress");
        }

        // Other fields
        address.m_strCity        = safeParameter("CustomerCity");
        address.m_strProvince    = safeParameter("CustomerProvince");
        address.m_strPostalCode  = safeParameter("CustomerPostalCode");
        // Still holds the country code at this point; it is swapped for the name below.
        address.m_strCountry     = safeParameter("CustomerCountry");
        address.m_strTelephone   = safeParameter("CustomerPhone");
        address.m_strFax         = safeParameter("Ecom_BillTo_Telecom_Fax_Number");
        address.m_strEmail       = safeParameter("CustomerEmail");

        // Translate country and provinces
        if (m_hashCountry.containsKey(address.m_strCountry)) {
            address.m_strCountry = m_hashCountry.getProperty(address.m_strCountry);
        }
        else {
            logError("Unknown country code: " + address.m_strCountry);
        }

        if (m_hashProvince.containsKey(address.m_strProvince)) {
            address.m_strProvince = m_hashProvince.getProperty(address.m_strProvince);
        }
        else {
            logError("Unknown province/state code: " + address.m_strProvince);
        }

        return address;
    }

    /**
     * Loads country and province/state names from .properties files.
     *
     * <p>The basic operation of this initializer is to load 2 string-string
     * maps which are used in getBillingAddress to retrieve the appropriate name for
     * country and province codes found. See the corresponding resources
     * in the WEB-INF folder.</p>
     *
     * @param  p_context the servlet context to use for resource retrieval.
     */
    public static void init(ServletContext p_context)
                throws IOException
    {
        // Countries
        m_hashCountry = new Properties();
        // A missing resource yields a null stream, which load rejects with an exception;
        // try-with-resources closes each stream even when load fails.
        try (InputStream in = p_context.getResourceAsStream("/WEB-INF/ISCountry.properties"))
        {
            // Properties.load reads the file as ISO-8859-1, so names outside that set must be
            // written as unicode escapes in the resource.
            m_hashCountry.load(in);
        }

        // States/provinces
        m_hashProvince = new Properties();
        try (InputStream in = p_context.getResourceAsStream("/WEB-INF/ISProvince.properties"))
        {
            m_hashProvince.load(in);
        }
    }

    /**
     * Shared by all requests; init replaces both tables wholesale, and getBillingAddress reads
     * them for every billing address.
     */
    protected static Properties m_hashCountry;
    protected static Properties m_hashProvince;
}
