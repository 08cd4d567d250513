/*
 * Holds the PGI API field names as public string constants, so Java code can refer to a field by a
 * short identifier instead of repeating its literal text. Each constant is a compile-time
 * constant, so the Java compiler copies its value into every class that uses it, and a changed
 * value reaches those classes only after they are recompiled. The class has no methods and no
 * instance state.
 */
package com.obralia.pgi;

/**
 * <p>This class contains the standard PGI API variable names.
 * <b>This is just an alias for the XML file.</b>
 *
 * <p>The <code>com.obralia.pgi.xml.PGIAPI</code> class can be used to dynamically parse these settings
 * at runtime.
 *
 *@see com.obralia.pgi.xml.PGIAPI
 */
public class PostPGIAPI
{
	/**
	 * Card payment fields; every value in this run starts with Ecom_Payment_Card_, and the expiry
	 * date is split into three separate fields for day, month and year rather than held in one
	 * value.
	 */
	public static final String PayCardName = "Ecom_Payment_Card_Name";
	public static final String PayCardType = "Ecom_Payment_Card_Type";
	public static final String PayCardNo = "Ecom_Payment_Card_Number";
	public static final String PayCardVerify = "Ecom_Payment_Card_Verification";
	public static final String PayCardExpDay = "Ecom_Payment_Card_ExpDate_Day";
	public static final String PayCardExpMonth = "Ecom_Payment_Card_ExpDate_Month";
	public static final String PayCardExpYear = "Ecom_Payment_Card_ExpDate_Year";
	public static final String PayCardProtocol = "Ecom_Payment_Card_Protocol";
	/**
	 * Values are not derived from constant names: this one uses the Shopper_ prefix while the card
	 * fields just above use Ecom_Payment_Card_.
	 */
	public static final String PayChoice = "Shopper_PaymentChoice";
	/**
	 * Transaction_ fields; the values keep the full words, such as AuthorizationNumber and
	 * Receipt_Number, that the constant names shorten to No.
	 */
	public static final String TransApproved = "Transaction_Approved";
	public static final String TransType = "Transaction_Type";
	public static final String TransAuthorizationNo = "Transaction_AuthorizationNumber";
	public static final String TransApprovalText = "Transaction_Approval_Text";
	public static final String TransReceiptNo = "Transaction_Receipt_Number";
	/**
	 * PGI_ fields; PGISchemaVersion near the end also uses this prefix, while the other PGI
	 * constants there have values with no PGI_ prefix.
	 */
	public static final String PGIThankYouPage = "PGI_ThankYouPage";
	public static final String PGIForwardProjectID = "PGI_ForwardProjectID";
	/**
	 * OrdNumber is listed apart from the other Order_ constants further down, but its value shares
	 * their Order_ prefix.
	 */
	public static final String OrdNumber = "Order_Number";
	/**
	 * Merchant fields all begin with Merchant_; the postal parts follow Merchant_Postal_ plus a
	 * part name, and MerZip and MerState map to PostalCode and StateProv rather than to Zip and
	 * State.
	 */
	public static final String MerCompany = "Merchant_CompanyName";
	public static final String MerAddr1 = "Merchant_Postal_Street_Line1";
	public static final String MerAddr2 = "Merchant_Postal_Street_Line2";
	public static final String MerCity = "Merchant_Postal_City";
	public static final String MerZip = "Merchant_Postal_PostalCode";
	public static final String MerState = "Merchant_Postal_StateProv";
	public static final String MerCountryCode = "Merchant_Postal_CountryCode";
	public static final String MerCountryName = "Merchant_Postal_CountryName";
	public static final String MerPhone = "Merchant_Telecom_Phone_Number";
	public static final String MerFax = "Merchant_Telecom_Fax_Number";
	public static final String MerEmail = "Merchant_Online_Email";
	public static final String MerWWW = "Merchant_Home_URL";
	public static final String MerReturnURL = "Merchant_ReturnTo_URL";
	/**
	 * The MerGateway constants map to Merchant_Processor values, so the word Gateway appears only
	 * in the constant names and never in the field text; MerCards, in the middle of this run, is
	 * the one entry without Processor in its value.
	 */
	public static final String MerGatewayID = "Merchant_ProcessorID";
	public static final String MerGatewayParameters = "Merchant_ProcessorParameters";
	public static final String MerGatewayProfile = "Merchant_ProcessorProfileID";
	public static final String MerCards = "Merchant_CardsAccepted";
	public static final String MerGatewayTestMode = "Merchant_ProcessorTestMode";
	public static final String MerGatewayLogo = "Merchant_ProcessorLogo";
	public static final String MerGatewayLogoURL = "Merchant_ProcessorLogoURL";
	/**
	 * Billing fields mix two prefixes: most use Ecom_BillTo_, but BillCompany and BillCountryName
	 * use Shopper_BillTo_, so a value cannot be rebuilt from the constant name alone.
	 */
	public static final String BillNamePrefix = "Ecom_BillTo_Postal_Name_Prefix";
	public static final String BillNameFirst = "Ecom_BillTo_Postal_Name_First";
	public static final String BillNameLast = "Ecom_BillTo_Postal_Name_Last";
	public static final String BillCompany = "Shopper_BillTo_CompanyName";
	public static final String BillAddr1 = "Ecom_BillTo_Postal_Street_Line1";
	public static final String BillAddr2 = "Ecom_BillTo_Postal_Street_Line2";
	public static final String BillCity = "Ecom_BillTo_Postal_City";
	public static final String BillState = "Ecom_BillTo_Postal_StateProv";
	public static final String BillCountryCode = "Ecom_BillTo_Postal_CountryCode";
	public static final String BillCountryName = "Shopper_BillTo_Postal_CountryName";
	public static final String BillZip = "Ecom_BillTo_Postal_PostalCode";
	public static final String BillPhone = "Ecom_BillTo_Telecom_Phone_Number";
	public static final String BillFax = "Ecom_BillTo_Telecom_Fax_Number";
	public static final String BillEmail = "Ecom_BillTo_Online_Email";
	/**
	 * A single shipping flag placed ahead of the shipping address constants, using the
	 * Shopper_ShipTo_ prefix.
	 */
	public static final String ShipSameAsBill = "Shopper_ShipTo_SameAsBilling";
	/**
	 * Shipping fields mirror the billing set with ShipTo in place of BillTo, except that there is
	 * no shipping email constant and ShipFax uses Shopper_ where BillFax uses Ecom_.
	 */
	public static final String ShipNamePrefix = "Ecom_ShipTo_Postal_Name_Prefix";
	public static final String ShipNameFirst = "Ecom_ShipTo_Postal_Name_First";
	public static final String ShipNameLast = "Ecom_ShipTo_Postal_Name_Last";
	public static final String ShipCompany = "Shopper_ShipTo_CompanyName";
	public static final String ShipAddr1 = "Ecom_ShipTo_Postal_Street_Line1";
	public static final String ShipAddr2 = "Ecom_ShipTo_Postal_Street_Line2";
	public static final String ShipCity = "Ecom_ShipTo_Postal_City";
	public static final String ShipState = "Ecom_ShipTo_Postal_StateProv";
	public static final String ShipCountryCode = "Ecom_ShipTo_Postal_CountryCode";
	public static final String ShipCountryName = "Shopper_ShipTo_Postal_CountryName";
	public static final String ShipZip = "Ecom_ShipTo_Postal_PostalCode";
	public static final String ShipPhone = "Ecom_ShipTo_Telecom_Phone_Number";
	public static final String ShipFax = "Shopper_ShipTo_Telecom_Fax_Number";
	/**
	 * Order_ fields; OrdItemTaxCode maps to Order_ItemTaxable, so here the constant name and its
	 * value use different words.
	 */
	public static final String OrdCurrCode = "Order_CurrencyCode";
	public static final String OrdCurrName = "Order_CurrencyName";
	public static final String OrdItemID = "Order_ItemID";
	public static final String OrdItemCode = "Order_ItemCode";
	public static final String OrdItemName = "Order_ItemName";
	public static final String OrdItemDesc = "Order_ItemDescription";
	public static final String OrdItemUnit = "Order_ItemUnit";
	public static final String OrdItemQuant = "Order_ItemQuantity";
	public static final String OrdItemPrice = "Order_ItemListPrice";
	public static final String OrdItemPromotion = "Order_ItemPromotion";
	public static final String OrdItemWeight = "Order_ItemWeight";
	public static final String OrdItemOptions = "Order_ItemOptions";
	public static final String OrdTotal = "Order_TotalPrice";
	public static final String OrdItemTaxCode = "Order_ItemTaxable";
	public static final String OrdItemShipCost = "Order_ItemShipping";
	public static final String OrdAdditionalInfo = "Order_AddInfo";
	public static final String OrdInqSubject = "Order_InquirySubject";
	/**
	 * Three constants whose values share the E_ prefix, kept as their own run between the order
	 * fields and the shipping calculation fields.
	 */
	public static final String EntWorkspace = "E_WorkspaceName";
	public static final String EntContactNo = "E_ContactNumber";
	public static final String EntClientID = "E_ClientID";
	/**
	 * Shipping calculation values have no prefix at all, unlike the Ecom_ShipTo_ address fields
	 * above, so they do not follow the naming of any other group in the class.
	 */
	public static final String ShipCalcBase = "ShippingBase";
	public static final String ShipCalcSummary = "ShippingSummary";
	public static final String ShipCalcTaxable = "ShippingTaxable";
	public static final String ShipCalcMethod = "ShippingMethod";
	public static final String ShipCalcMethodDesc = "ShippingMethodDesc";
	public static final String ShipCalcCalculation = "ShippingCalculation";
	public static final String ShipCalcRate = "ShippingRate";
	/**
	 * Tax constants come in four numbered families, Summary, Rate, Type and Count, and each family
	 * runs from 1 to 6 with no seventh entry.
	 */
	public static final String TaxCalcSummary1 = "TaxSummary1";
	public static final String TaxCalcSummary2 = "TaxSummary2";
	public static final String TaxCalcSummary3 = "TaxSummary3";
	public static final String TaxCalcSummary4 = "TaxSummary4";
	public static final String TaxCalcSummary5 = "TaxSummary5";
	public static final String TaxCalcSummary6 = "TaxSummary6";
	public static final String TaxCalcRate1 = "TaxRate1";
	public static final String TaxCalcRate2 = "TaxRate2";
	public static final String TaxCalcRate3 = "TaxRate3";
	public static final String TaxCalcRate4 = "TaxRate4";
	public static final String TaxCalcRate5 = "TaxRate5";
	public static final String TaxCalcRate6 = "TaxRate6";
	public static final String TaxCalcType1 = "TaxType1";
	public static final String TaxCalcType2 = "TaxType2";
	public static final String TaxCalcType3 = "TaxType3";
	public static final String TaxCalcType4 = "TaxType4";
	public static final String TaxCalcType5 = "TaxType5";
	public static final String TaxCalcType6 = "TaxType6";
	public static final String TaxCalcCount1 = "TaxCount1";
	public static final String TaxCalcCount2 = "TaxCount2";
	public static final String TaxCalcCount3 = "TaxCount3";
	public static final String TaxCalcCount4 = "TaxCount4";
	public static final String TaxCalcCount5 = "TaxCount5";
	public static final String TaxCalcCount6 = "TaxCount6";
	/**
	 * Unnumbered counterpart of TaxSummary1 to TaxSummary6; since its value is the start of each
	 * of theirs, a startsWith match on TaxSummary would also match all six numbered fields.
	 */
	public static final String TaxCalcSummary = "TaxSummary";
	/**
	 * Of the constants from here to the end, only PGISchemaVersion keeps the PGI_ prefix;
	 * OrderProcessorURL, Style and the SiteLocale_ values do not.
	 */
	public static final String PGISchemaVersion = "PGI_SchemaVersion";
	public static final String PGIOrderProcessorURL = "OrderProcessorURL";
	public static final String PGIStyle = "Style";
	public static final String PGILocaleLanguage = "SiteLocale_Language";
	public static final String PGILocaleCountry = "SiteLocale_Country";
}
