/*
 * Holds one cart line as the strings it was given, reducing only the promotion value to a boolean.
 * It derives the line amount and the discount status from the price and quantity text.
 * ItemIterator.next builds these objects from its parallel lists.
 */
package com.obralia.pgi.op;

public class Item
{
    /** Create an item.
    *
    *	@param name Name of this item.
    *	@param id Id of this item.
    *	@param code Code of this item.
    *	@param price Price for this item.
    *	@param quantity Quantity of this item.
    *	@param promotion "Yes" is we want to mark this item as promotion, all other values will cause the promotional status to be "No".
    *	@param taxcode Tax code of this item.
    *	@param weight Weight of this item.
    *	@param unit Unit of this item.
    *	@param shipcost Shipping cost of this item.
    *	@param options Options of this item.
    **/
    public Item(String name,
                String id,
                String code,
                String price,
                String quantity,
                String promotion,
                String taxcode,
                String weight,
                String unit,
                String shipcost,
                String options)
    {
		m_strName = name;
		m_strID = id;
		m_strCode = code;
		m_strPrice = price;
		m_strQuantity = quantity;
        
		// Note: Anything not a "Yes" is treated as "No".
		m_bPromotion = false;
		// Only the exact, case-sensitive "Yes" sets the flag. "yes", "No" and "" all leave it
		// false, so getPromotion returns only "Yes" or "No", whatever was passed in.
		if(promotion.equals("Yes"))
			m_bPromotion = true;
		else if(promotion.equals("No"))
			m_bPromotion = false;
        
		m_strTaxCode = taxcode;
		m_strWeight = weight;
		m_strUnit = unit;
		m_strShipCost = shipcost;
		m_strOptions = options;
    }
	
	/** Get the name of this item.
	**/
	public String getName()
	{
		return m_strName;
	}
	
	/** Get the ID of this item.
	**/
	public String getID()
	{
		return m_strID;
	}
	
	/** Get the code of this item.
	**/
	public String getCode()
	{
		return m_strCode;
	}
	
	/** Get the tax code of this item.
	**/
	public String getTaxCode()
	{
		return m_strTaxCode;
	}
	
	/** Get the unit of this item.
	**/
	public String getUnit()
	{
		return m_strUnit;
	}
	
	/** Get the quantity of this item.
	**/
	public String getQuantity()
	{
		return m_strQuantity;
	}
	
	/** Get the weight of this item.
	**/
	public String getWeight()
	{
		return m_strWeight;
	}
	
	/** Get the promotion of this item.
	**/
	public String getPromotion()
	{
		return (m_bPromotion?"Yes":"No");
	}
	
	/** Get the price of this item.
	**/
	public String getPrice()
	{
		return m_strPrice;
	}
	
	/** Get the shipping cost of this item.
	**/
	public String getShipCost()
	{
		return m_strShipCost;
	}
	
	/** Get the options of this item.
	**/
	public String getOptions()
	{
		return m_strOptions;
	}
	
	/** Does this item have errors?
	**/
	public boolean hasErrors()
	{
		return m_bError;
	}
	
	/** Is this item a discount?
	**/
	public boolean isDiscount()
	{
		// A price is a discount only when its text starts with a minus sign. "-5.00" qualifies,
		// but " -5" with a leading space does not.
		return m_strPrice.startsWith("-");
	}
	
    /**
     * Gives the amount for this item. This is the price times quantity.
     *
     * @return The amount for this item. All errors give 0 as result.
    **/
	public double getAmount()
	{
		// Both strings are parsed as doubles: quantity "2" and price "3.50" give 7.0, and a price
		// of "-1" gives a negative amount. If either value fails to parse, for example an empty
		// quantity, the result stays 0.
		double result = 0;
		
		try
		{
			double qty = Double.parseDouble(m_strQuantity);
			
			result = qty * Double.parseDouble(m_strPrice);
		}
		catch (NumberFormatException nfe)
		{
			// Unparsable numbers give an amount of 0.
		}
		
		return result;
	}
	
	/*****************************************************************************
	*	
	*	Private Members
	*	
	*****************************************************************************/
	private boolean m_bError = false; //! Does this item have errors?
	/**
	 * The constructor always replaces these empty-string defaults with its arguments.
	 */
	private String m_strName = ""; //! Name of this item.
	private String m_strID = ""; //! Id of this item.
	private String m_strCode = ""; //! Code of this item.
	private String m_strPrice = ""; //! Price of this item.
	private String m_strQuantity = ""; //! Quantity of this item.
	private boolean m_bPromotion = false; //! Is this item a promotion?
	private String m_strTaxCode = ""; //! Tax code of this item.
	private String m_strWeight = ""; //! Weight of this item.
	private String m_strUnit = ""; //! Unit of this item.
	private String m_strShipCost = ""; //! Shipping cost of this item.
	private String m_strOptions = ""; //! Options for this item.
}
