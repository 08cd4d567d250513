/*
 * Holds a list of order lines as five parallel arrays (code, name, unit, quantity, price), each
 * set from its own comma-separated, URL-encoded string. Any setter may grow all five arrays to its
 * list's length, so they always share m_nItemCount entries, and lists shorter than the longest
 * leave "" or 0.0 in the tail. A page then walks the items by calling setCurrentItem and the
 * getCurrent getters, and getTotalAmount sums quantity times price over every item. Text getters
 * HTML-encode their values and money is formatted with the JVM's default currency format.
 */
package com.obralia.pgi.none.beans;

import com.obralia.util.HTMLEncoder;

import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.StringTokenizer;

public class ItemListBean
{
    public void setCodes(String strCodesURLEncoded) {
        String[] strarTemp = parseCommaString(strCodesURLEncoded);
        
        // An empty or all-comma string gives no tokens and leaves every array unchanged.
        if (strarTemp == null || strarTemp.length == 0)
            return;
        
        reallocateAll(strarTemp.length);
        // Copies into the first entries only; if another list was longer, entries past this one
        // keep their "" filler or older values.
        System.arraycopy(strarTemp, 0, m_strarCodes, 0, strarTemp.length);
    }
    
    public void setNames(String strNamesURLEncoded) {
        String[] strarTemp = parseCommaString(strNamesURLEncoded);
        
        if (strarTemp == null || strarTemp.length == 0)
            return;
        
        reallocateAll(strarTemp.length);
        System.arraycopy(strarTemp, 0, m_strarNames, 0, strarTemp.length);
    }
    
    public void setUnits(String strUnitsURLEncoded) {
        String[] strarTemp = parseCommaString(strUnitsURLEncoded);
        
        if (strarTemp == null || strarTemp.length == 0)
            return;
        
        reallocateAll(strarTemp.length);
        System.arraycopy(strarTemp, 0, m_strarUnits, 0, strarTemp.length);
    }
    
    public void setQuantities(String strQuantitiesURLEncoded) {
        String[] strarTemp = parseCommaString(strQuantitiesURLEncoded);
        
        if (strarTemp == null || strarTemp.length == 0)
            return;
        
        reallocateAll(strarTemp.length);
        
        for(int i=0; i<strarTemp.length; i++) {
            try  {
                m_darQuantities[i] = Double.parseDouble(strarTemp[i]);
            } catch (NumberFormatException e) {
                // An unparsable quantity counts as 1 rather than failing the whole list.
                m_darQuantities[i] = 1.0;
            }
        }
    }
    
    public void setPrices(String strPricesURLEncoded) {
        String[] strarTemp = parseCommaString(strPricesURLEncoded);
        
        if (strarTemp == null || strarTemp.length == 0)
            return;
        
        reallocateAll(strarTemp.length);
        
        for(int i=0; i<strarTemp.length; i++) {
            try  {
                m_darPrices[i] = Double.parseDouble(strarTemp[i]);
            } catch (NumberFormatException e) {
                // An unparsable price also becomes 1.0, so it still adds to the totals.
                m_darPrices[i] = 1.0;
            }
        }
    }
    
    /**
     * Not range-checked here; it must lie in 0..getItemCount()-1 before any getCurrent getter
     * runs, and some setter must have run so the arrays exist.
     */
    public void setCurrentItem(int nItem) {
        m_nCurrentItem = nItem;
    }
    
    public int getCurrentItem() {
        return m_nCurrentItem;
    }
    
    public int getItemCount() {
        return m_nItemCount;
    }
    
    public String getCurrentCode() {
        return HTMLEncoder.encode(m_strarCodes[m_nCurrentItem]);
    }
    
    public String getCurrentName() {
        return HTMLEncoder.encode(m_strarNames[m_nCurrentItem]);
    }
    
    public String getCurrentUnit() {
        return HTMLEncoder.encode(m_strarUnits[m_nCurrentItem]);
    }
    
    public double getCurrentQuantity() {
        return m_darQuantities[m_nCurrentItem];
    }
    
    public String getCurrentPrice() {
        return formatMoney(m_darPrices[m_nCurrentItem]);
    }
    
    public String getCurrentTotalPrice() {
        // E.g. quantity 2.5 and price 4.0 give 10.0, formatted in the default currency.
        double dbTotal = m_darQuantities[m_nCurrentItem] * m_darPrices[m_nCurrentItem];
        
        return formatMoney(dbTotal);
    }
    
    public String getTotalAmount() {
        double dbTotalAmount = 0.0;
        
        // With no setter called m_nItemCount is 0, so the loop is skipped and a formatted zero is
        // returned even though the arrays are still null.
        for(int i=0; i<m_nItemCount; i++) {
            dbTotalAmount += (m_darQuantities[i] * m_darPrices[i]);
        }
        
        return formatMoney(dbTotalAmount);
    }
    
    /**
     * Only grows: a shorter list never shrinks the arrays, so m_nItemCount is the longest list
     * seen so far, e.g. 3 codes then 5 prices gives 5 items with codes 4 and 5 left as "".
     */
    private void reallocateAll(int nNewSize) {
        if (nNewSize > m_nItemCount) {
            m_strarCodes = reallocateStringArray(nNewSize, m_strarCodes);
            m_strarNames = reallocateStringArray(nNewSize, m_strarNames);
            m_strarUnits = reallocateStringArray(nNewSize, m_strarUnits);
            m_darQuantities = reallocateDoubleArray(nNewSize, m_darQuantities);
            m_darPrices = reallocateDoubleArray(nNewSize, m_darPrices);
            m_nItemCount = nNewSize;
        }
    }
    
    /**
     * Copies the old entries and pads the rest with "" so getters never meet a null string; a null
     * old array (first call) is treated as empty.
     */
    private String[] reallocateStringArray(int nNewSize, String[] strarOld) {
        String[] strarNew = new String[nNewSize];
        int nCopySize = 0;
        
        if (strarOld != null) {
            nCopySize = (nNewSize < strarOld.length) ? nNewSize : strarOld.length;
        }
        
        for(int i=0; i<nCopySize; i++) {
            strarNew[i] = strarOld[i];
        }
        
        for(int i=nCopySize; i<nNewSize; i++) {
            strarNew[i] = "";
        }
        
        return strarNew;
    }
    
    /**
     * Same as the string version; the explicit 0.0 fill repeats Java's default array value.
     */
    private double[] reallocateDoubleArray(int nNewSize, double[] darOld) {
        double[] darNew = new double[nNewSize];
        int nCopySize = 0;
        
        if (darOld != null) {
            nCopySize = (nNewSize < darOld.length) ? nNewSize : darOld.length;
        }
        
        for(int i=0; i<nCopySize; i++) {
            darNew[i] = darOld[i];
        }
        
        for(int i=nCopySize; i<nNewSize; i++) {
            darNew[i] = 0.0;
        }
        
        return darNew;
    }
    
    /**
     * Splits on commas before decoding, so "Nut%2C+M8,Bolt" gives "Nut, M8" and "Bolt"; the
     * one-argument URLDecoder.decode uses the platform default charset and turns '+' into a space.
     */
    private String[] parseCommaString(String strList) {
        StringTokenizer st = new StringTokenizer(strList, ",");
        
        String[] strarResult = new String[st.countTokens()];
        
        for(int i=0; i<strarResult.length; i++) {
            String strToken = st.nextToken();
            try {
                strarResult[i] = URLDecoder.decode(strToken);
            } catch(Exception e) {
                // If decoding fails, store the encoded version.
                
                strarResult[i] = strToken;
            }
        }
        
        return strarResult;
    }
    
    private String formatMoney(double dbMoney) {
        return m_frmtCurrency.format(dbMoney);
    }
    
    /**
     * Created per bean from the JVM's default locale, not the site locale carried in the request.
     */
    private NumberFormat m_frmtCurrency = NumberFormat.getCurrencyInstance();
    
    private int m_nCurrentItem = 0;
    private int m_nItemCount   = 0;
    
    private String[] m_strarCodes;
    private String[] m_strarNames;
    private String[] m_strarUnits;
    private double[] m_darQuantities;
    private double[] m_darPrices;
}
