/*
 * Turns the cart's comma-separated parameter strings into parallel arrays, one entry per item, and
 * hands them out one Item at a time. The name list fixes the item count. Every other list is
 * padded with empty strings to at least that length, each value is URL-decoded, and each ship-cost
 * entry is narrowed to one space-separated column. Optional zero-quantity removal shifts all
 * arrays together before the count is fixed. next and hasNext share a single cursor, and reset
 * rewinds it.
 */
package com.obralia.pgi.op;

import java.net.URLDecoder;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
	Item iterator.
	
	Gets the data from the cart and stores it for further use and processing.
	Use this to access the individual items in the shopping cart.
**/
public class ItemIterator
{
    /**
     * Create an ItemIterator.
     *
     * If the following strings are <code>null</code> then it will be treated as empty
     * strings.
     *
     * @param iIndexCost Index of the space separated shipping cost to use for each item.
     * @param sNames List of names for all items. If this is <code>null</code> this means there are no items.
     * @param sIDs List of IDs.
     * @param sCodes List of codes.
     * @param sPrices List of prices.
     * @param sQuantities List of quantities.
     * @param sPromotions List of promotional states.
     * @param sTaxCodes List of tax codes.
     * @param sWeights List of weights.
     * @param sUnits List of units.
     * @param sShipCosts List of shipping costs.
     * @param sOptions List of options.
     * @param fRemoveZeroQuantity If <code>true</code> items with a quantity of 0 are not included in the list.
     **/
    public ItemIterator(int iIndexCost,
                        String sNames,
                        String sIDs,
                        String sCodes,
                        String sPrices,
                        String sQuantities,
                        String sPromotions,
                        String sTaxCodes,
                        String sWeights,
                        String sUnits,
                        String sShipCosts,
                        String sOptions,
                        boolean fRemoveZeroQuantity)
    {
		// Names are parsed with no minimum length, so their token count is the item count. Null or
		// empty names give zero items.
		m_strarItemNameList = parseCommaList(sNames, 0);
        int iItemCount = m_strarItemNameList.length;
		// A list shorter than the names is padded with "". A longer list keeps its extra entries,
		// but next never reads them because it stops at the item count.
		m_strarItemIDList = parseCommaList(sIDs, iItemCount);
		m_strarItemCodeList = parseCommaList(sCodes, iItemCount);
		m_strarItemPriceList = parseCommaList(sPrices, iItemCount);
		m_strarItemQuantityList = parseCommaList(sQuantities, iItemCount);
		m_strarItemPromotionList = parseCommaList(sPromotions, iItemCount);
		m_strarItemTaxCodeList = parseCommaList(sTaxCodes, iItemCount);
		m_strarItemWeightList = parseCommaList(sWeights, iItemCount);
		m_strarItemUnitList = parseCommaList(sUnits, iItemCount);
		m_strarItemShipCostList = parseCommaList(sShipCosts, iItemCount);
		m_strarItemOptionList = parseCommaList(sOptions, iItemCount);
        
        // Pick the cost at the given index for each item.
        for(int i = 0; i < m_strarItemShipCostList.length; i++)
            m_strarItemShipCostList[i] = nthElementFromSpaceList(m_strarItemShipCostList[i], iIndexCost);
        
        // Removal must happen after the cost narrowing and before m_cntItems is read, because
        // removeZeroQuantity shortens the name array.
        if(fRemoveZeroQuantity)
            removeZeroQuantity();
        
        m_cntItems = m_strarItemNameList.length;
    }
    
    /**
     * Give the number of items in this iterator.
     *
     * @return The number of items in this iterator.
     **/
    public int count()
    {
        return m_cntItems;
    }
    
    /**
     * See if there are any items left that have not been accessed yet.
     *
     * @return Are there any items left that have not been accessed yet?
     **/
	public boolean hasNext()
	{
		return (m_idxCurrentItem < m_cntItems);
	}
	
    /**
     * Get the next item and advance the pointer.
     *
     * @return The next item.
     * @exception NoSuchElementException If too many items have been requested.
     **/
	public Item next()
	{
		// Every array is at least m_cntItems long, so the cursor index is valid in all of them.
		// Each call builds a new Item.
		if (m_idxCurrentItem < m_cntItems)
		{
			Item item = new Item(m_strarItemNameList[m_idxCurrentItem],
								 m_strarItemIDList[m_idxCurrentItem],
								 m_strarItemCodeList[m_idxCurrentItem],
								 m_strarItemPriceList[m_idxCurrentItem],
								 m_strarItemQuantityList[m_idxCurrentItem],
								 m_strarItemPromotionList[m_idxCurrentItem],
								 m_strarItemTaxCodeList[m_idxCurrentItem],
								 m_strarItemWeightList[m_idxCurrentItem],
								 m_strarItemUnitList[m_idxCurrentItem],
								 m_strarItemShipCostList[m_idxCurrentItem],
								 m_strarItemOptionList[m_idxCurrentItem]);
			
			m_idxCurrentItem++;
			
			return item;
		}
		
		// The cursor is not advanced here, so repeated calls past the end keep reporting the same
		// index.
		throw new NoSuchElementException("Trying to access item: " + m_idxCurrentItem + ", total count is: " + m_cntItems);
	}
	
    /**
     * Reset the pointer to the first item.
     **/
	public void reset()
	{
		// Only the cursor is rewound. The arrays are not parsed again, so the same items come back
		// in the same order.
		m_idxCurrentItem = 0;
	}
	
	/*****************************************************************************
	*	
	*	Private Methods
	*
	*****************************************************************************/
    /**
     * Parse a list of items and store them in an array.
     *
     * The list will be at least as long as the <code>iMinItems</code> parameter.
     *
     * @param sList List of comma seperated values to parse.
     * @param iMinItems Minimum number of items there have to be in the list. A good aproximation to use here is the length of the item list. Use 0 to return a list of the exact length.
     * @return The array filled with the values
     **/
	private String[] parseCommaList(String sList, int iMinItems)
	{
		// The trailing-separator flag makes "a,b," yield two tokens rather than a third empty one.
		// Empty tokens in the middle, as in "a,,b", are kept as "".
		ListTokenizer stList = new ListTokenizer(sList, ",", true);
        
        String[] strarResult;
        
		// The array length is the larger of the token count and iMinItems. For example, 2 tokens
		// with a minimum of 3 give 3 slots, the last left as "".
		int iCount = stList.countTokens();
        
        // See if the min length is bigger than the list
        if(iMinItems > iCount)
            iCount = iMinItems;
        
        // allocate the array to hold it
        strarResult = new String[iCount];
        
        // Make sure the array is filled with sane values.
        for(int i = 0; i < iCount; strarResult[i++] = "");
		
		int idxCur = 0;
		while (stList.hasMoreTokens())
		{
			String sNext = stList.nextToken();
            
            try
            {
                // Splitting happens before decoding, so a comma inside a value must arrive encoded
                // as "%2C" to stay in one token. A "+" decodes to a space.
                strarResult[idxCur] = URLDecoder.decode(sNext); // Platform default encoding
            }
            catch (Exception e)
            {
                // Could not be decoded ... use the raw value
                strarResult[idxCur] = sNext;
            }
            
			idxCur++;
		}
		
		return strarResult;
	}

    /**
     * Give n'th element from a space seperated list from a list.
     *
     * @param sList List of space seperated values to get element from.
     * @param iPart Number of the element to return (starting from 0).
     * @return The required element or <code>""</code> if it could not be found for any reason.
     **/
	private String nthElementFromSpaceList(String sList, int iPart)
    {
        // StringTokenizer treats a run of spaces as one separator, so "5  7" still has "7" at
        // index 1.
        StringTokenizer sTokenList = new StringTokenizer(sList, " ");
        
        String result = "";
        // iPart drops by one for each token skipped, and the token read when it reaches 0 is
        // returned. If iPart is negative or larger than the last index, the loop ends and "" is
        // returned.
        while(sTokenList.hasMoreElements())
        {
            if(iPart == 0)
            {
                result = sTokenList.nextToken();
                break;
            }
            else
                sTokenList.nextToken();
            
            iPart--;
        }
        
        return result;
    }
    
    /**
     * Remove all items that have a quanity of 0 (zero).
     *
     * Note: A String to float conversion error just skips over the item. It will still appear in the list, even if
     * one of the other items could be successfully removed.
     **/
	private void removeZeroQuantity()
    {
        // Needed the count before removing things.
        int iLen = m_strarItemNameList.length;
        // When item i is removed, every later item moves up one. So i is stepped back to test the
        // item that now sits in slot i, and the bound iLen - iRemoved shrinks because the tail
        // holds stale copies. Example: quantities [0,2,0] become [2,0,0]. Slot 0 is tested again
        // and kept, slot 1 is removed, the bound drops to 1 and one item remains. "0", "0.0" and
        // "-0" all count as zero. Padded "" quantities throw NumberFormatException, so those items
        // stay.
        int iRemoved = 0;
        
        // Remove all zero quantity items from the list.
        for(int i = 0; i < iLen - iRemoved; i++)
        {
            try
            {
                if(Float.parseFloat(m_strarItemQuantityList[i]) == 0.0f)
                {
                    shiftArray(m_strarItemNameList, i);
                    shiftArray(m_strarItemIDList, i);
                    shiftArray(m_strarItemCodeList, i);
                    shiftArray(m_strarItemPriceList, i);
                    shiftArray(m_strarItemQuantityList, i);
                    shiftArray(m_strarItemPromotionList, i);
                    shiftArray(m_strarItemTaxCodeList, i);
                    shiftArray(m_strarItemWeightList, i);
                    shiftArray(m_strarItemUnitList, i);
                    shiftArray(m_strarItemShipCostList, i);
                    shiftArray(m_strarItemOptionList, i);
                    
                    iRemoved++;
                    i--;
                }
            }
            catch(NumberFormatException nfe)
            {}
        }
        
        // Remove the last iRemoved elements from the name list; it determines the item count.
        if(iRemoved > 0)
        {
            // The other arrays keep their full length with stale tail entries, which next never
            // reads.
            m_strarItemNameList = chopArray(m_strarItemNameList, iLen - iRemoved);
        }
    }
    
    /**
     * Shift all elements after <code>iRemove</code> one up, overwriting element <code>iRemove</code>.
     * The last element keeps its value.
     *
     * @param strarArray Array to shift elements in.
     * @param iRemove Element to remove.
     **/
    private void shiftArray(String[] strarArray, int iRemove)
    {
        // For a length-5 array and iRemove 1, elements 2..4 move to 1..3 and index 4 keeps its old
        // value. Removing the last index copies nothing.
        System.arraycopy(strarArray, iRemove+1, strarArray, iRemove, strarArray.length - iRemove - 1);
    }
    
    /**
     * Give a new array, a copy of the first part of <code>strarArray</code>.
     *
     * @param strarArray Array to 'chop' part from to create new array.
     * @param iKeep Number of elements to keep from <code>strarArray</code>.
     * @return A new array of length <code>iKeep</code> filled with the first <code>iKeep</code> elements from strarArray.
     **/
    private String[] chopArray(String[] strarArray, int iKeep)
    {
        // iKeep must lie between 0 and the array length. Here it is iLen - iRemoved, which always
        // stays in that range.
        String[] strarResult = new String[iKeep];
        
        System.arraycopy(strarArray, 0, strarResult, 0, iKeep);
        
        return strarResult;
    }

	/*****************************************************************************
	*	
	*	Private Members
	*
	*****************************************************************************/
	private int m_idxCurrentItem = 0; //! Index of the next item to return.
	private int m_cntItems = 0; //! Number of items.
	
	private String[] m_strarItemNameList; //! List of names of the items.
	private String[] m_strarItemIDList; //! List of IDs of the items.
	private String[] m_strarItemCodeList; //! List of Codes of the items.
	private String[] m_strarItemPriceList; //! List of prices of the items.
	private String[] m_strarItemQuantityList; //! List of quantites of the items.
	private String[] m_strarItemPromotionList; //! List of promotionals status of the items.
	private String[] m_strarItemTaxCodeList; //! List of tax codes of the items.
	private String[] m_strarItemWeightList; //! List of weights of the items.
	private String[] m_strarItemUnitList; //! List of units of the items.
	private String[] m_strarItemShipCostList; //! List of shipping costs of the items.
	private String[] m_strarItemOptionList; //! List options of the items.
}
