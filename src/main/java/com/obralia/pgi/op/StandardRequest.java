/*
 * Builds a Requester from a servlet request. The constructor copies request parameters, CGI
 * context values and headers into the three parameter sets, and copies the request into a
 * FreeMarker model. The class supplies the order number, fitted to at most 19 characters, and
 * forwards logging to an ErrorLogger, which must be given through setLogger before any method
 * logs. initializeModel then adds the order number, items, counted taxes, custom fields, merchant
 * email and two template methods to that model.
 */
package com.obralia.pgi.op;

import com.obralia.util.freemarker.HTMLEncodeMethod;
import com.obralia.util.freemarker.RoundMethod;
import com.obralia.util.http.RequestToParameterSetFactory;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
import freemarker.template.TemplateServletUtils;

import javax.servlet.http.HttpServletRequest;

public class StandardRequest extends Requester
{
    public HttpServletRequest m_req;

    public StandardRequest(HttpServletRequest in_req)
    {
        super();

        m_req = in_req;

        m_psetParams = RequestToParameterSetFactory.createFromParameters(m_req);
        m_psetCGIs = RequestToParameterSetFactory.createFromCGI(m_req);
        m_psetHeaders = RequestToParameterSetFactory.createFromHeaders(m_req);

        // m_model is already non-null here, because field initializers run after super() and
        // before the rest of the constructor body.
        TemplateServletUtils.copyRequest(m_req, m_model);
    }

//--------------------------------------------------------------------------
//	order information
//--------------------------------------------------------------------------
    protected String m_strOrderNumber;

    /**
     * Shorter inputs are zero-padded to 17 characters and prefixed with "OL", so "12345" gets
     * twelve zeros and becomes "OL00000000000012345" (19 characters). Inputs of 18 or 19
     * characters are kept as they are, and longer ones are cut to their first 19.
     */
    public void setOrderNumber(String in_strOrder)
    {
        // the order number gets a leading "OL" and is at most 19 characters long
        if (in_strOrder.length() < 17)
        {
            // if it is less than 17 digits, add a leading "OL"
            // to the string, and pad with zeros to reach 17
            StringBuffer sbZeros = new StringBuffer(17 - in_strOrder.length());
            for (int nIndex = 0; nIndex < 17 - in_strOrder.length(); nIndex++)
            {
                sbZeros.append('0');
            }

            m_strOrderNumber = "OL" + sbZeros + in_strOrder;
        }
        else if (in_strOrder.length() == 17)
        {
            // if it is 17, add a leading "OL"
            m_strOrderNumber = "OL" + in_strOrder;
        }
        else
        {
            // if it is 18 or 19 digits, just use it as is; longer ones are cut to 19
            m_strOrderNumber = in_strOrder.substring(0, Math.min(19, in_strOrder.length()));
        }
        // The overlong case logs through m_logger directly, so setLogger must have been called
        // before an input longer than 19 characters arrives.
        if (in_strOrder.length() > 19)
        {
            m_logger.log("OrderNumber longer than 19 characters: " +
                                in_strOrder);
        }
    }

    public void setOrderNumber( long in_lngOrderNumber )
    {
        setOrderNumber(Long.toString(in_lngOrderNumber));
    }

    public boolean hasOrderNumber()
    {
        return m_strOrderNumber != null;
    }

    /**
     * Generated lazily and then fixed. The first call made without a set number uses the
     * construction timestamp in milliseconds, so a 13-digit value gets four zeros after "OL".
     */
    public String getOrderNumber()
    {
    	if (m_strOrderNumber != null)
    		return m_strOrderNumber;

		// Get a reasonably unique order number
    	setOrderNumber(getTimeStamp().getTime());

        return m_strOrderNumber;
    }

    protected boolean m_bMerchantMsgEncrypted = false;

    public boolean isMerchatMsgEncrypted()
    {
        return m_bMerchantMsgEncrypted;
    }

    public void setMerchantMsgEncrypted(boolean in_bEncrypted)
    {
        m_bMerchantMsgEncrypted = in_bEncrypted;
    }

    //--------------------------------------------------------------------------
//	general references
//--------------------------------------------------------------------------
    private ErrorLogger m_logger;

    public void logError(String in_strMsg)
    {
    	m_logger.log(in_strMsg);
    }

    public void logError(String in_strMsg, Throwable in_exc)
    {
    	m_logger.log(in_strMsg, in_exc);
    }

    public void logMerchantError(String in_strMsg)
    {
    	m_logger.logMerchant(in_strMsg);
    }

    public void logMerchantError(String in_strMsg, Throwable in_exc)
    {
    	m_logger.logMerchant(in_strMsg, in_exc);
    }

    public String getLog()
    {
        // The general log comes first, followed directly by the merchant log with nothing placed
        // between them.
        return m_logger.getLog() + m_logger.getMerchantLog();
    }

    public void setLogger(ErrorLogger in_logger)
    {
    	m_logger = in_logger;
    }

    // template

    public SimpleHash m_model = new SimpleHash();
    protected RoundMethod m_methRound = new RoundMethod();
    protected HTMLEncodeMethod m_methHTMLEncode = new HTMLEncodeMethod();

    /**
     * Call this after setLogger, because it may generate the order number and reads parameters
     * whose problems get logged. getItems rewinds the shared item iterator and this loop then
     * drains it, so the iterator is left at its end.
     */
    public void initializeModel()
    {
    	m_model.put("OrderNumber", getOrderNumber());

        // Add items
        ItemIterator iIter = getItems();

        if (iIter != null)
        {
            SimpleList list_items = new SimpleList();

            while (iIter.hasNext())
            {
                Item item = iIter.next();
                SimpleHash hash_item = new SimpleHash();
                hash_item.put("discount", item.isDiscount());
                hash_item.put("name", item.getName());
                hash_item.put("options", item.getOptions());
                hash_item.put("code", item.getCode());
                hash_item.put("unit", item.getUnit());
                hash_item.put("quantity", item.getQuantity());
                hash_item.put("price", item.getPrice());
                // The amount is stored as Double.toString text, so 12.5 becomes "12.5"; a template
                // can pass it to the Round method placed in the model below to get fixed decimals.
                hash_item.put("amount", Double.toString(item.getAmount()));
                list_items.add(hash_item);
            }
            m_model.put("Items", list_items);
        }

        // Add tax elements
        TaxInfo[] taxes = getTaxInfo();


        if (taxes != null)
        {
            SimpleList list_taxes = new SimpleList();

            for (int idx = 0; idx < taxes.length; idx++)
            {
                // Only taxes flagged to count are listed, which matches the numbering
                // adjustTaxCode produces; gap entries built from missing parameters lack the flag
                // and are dropped as well.
                if (taxes[idx].m_bCount)
                {
                    SimpleHash hash_item = new SimpleHash();
                    hash_item.put("type", taxes[idx].m_strType);
                    hash_item.put("rate", taxes[idx].m_strRate);
                    hash_item.put("summary", taxes[idx].m_strSummary);
                    list_taxes.add(hash_item);
                }
            }
            m_model.put("Taxes", list_taxes);
        }

        // Add UDF elements
        UDFInfo[] udfs = getUDFInfo();

        if (udfs != null)
        {
            SimpleList list_udfs = new SimpleList();

            // Every slot up to the highest filled one is listed, so gaps show up as entries with
            // an empty name and value.
            for (int idx = 0; idx < udfs.length; idx++)
            {
                SimpleHash hash_item = new SimpleHash();
                hash_item.put("name", udfs[idx].m_strName);
                hash_item.put("value", udfs[idx].m_strValue);
                list_udfs.add(hash_item);
            }

            m_model.put("UDFs", list_udfs);
        }

    	// MerEmail1 is the merchant email already cut at its first comma by getMerchantAddress.
    	m_model.put("MerEmail1", getMerchantAddress().m_strEmail);

        m_model.put("Round", m_methRound);
        m_model.put("HTMLEncode", m_methHTMLEncode);
    }
}
