/*
 * Gives the current year and the ten after it, either as separate getters or as a ready-made list
 * of HTML options for a card-expiry select box. The year is read once when the bean is created, so
 * a long-lived instance keeps returning the year it was built in.
 */
package com.obralia.pgi.none.beans;

import java.util.Calendar;

public class NextTenYearsBean
{
    public int getYear0() {
        return m_nCurrentYear;
    }
    
    public int getYear1() {
        return m_nCurrentYear + 1;
    }
    
    public int getYear2() {
        return m_nCurrentYear + 2;
    }
    
    public int getYear3() {
        return m_nCurrentYear + 3;
    }
    
    public int getYear4() {
        return m_nCurrentYear + 4;
    }
    
    public int getYear5() {
        return m_nCurrentYear + 5;
    }
    
    public int getYear6() {
        return m_nCurrentYear + 6;
    }
    
    public int getYear7() {
        return m_nCurrentYear + 7;
    }
    
    public int getYear8() {
        return m_nCurrentYear + 8;
    }
    
    public int getYear9() {
        return m_nCurrentYear + 9;
    }
    
    public int getYear10() {
        return m_nCurrentYear + 10;
    }
    
    public String getNextTenAsHTMLOptions() {
        StringBuffer sb = new StringBuffer();
        
        // The empty preselected option leaves the year unchosen until the user picks one.
        sb.append("<OPTION SELECTED>\n");

        // Inclusive bound, so a bean created in year Y lists eleven years, Y through Y+10,
        // matching getYear0 to getYear10.
        for(int i=m_nCurrentYear; i<=m_nCurrentYear + 10; i++) {
            sb.append("<OPTION>" + i + "\n");
        }
        
        return sb.toString();
    }
    
    private int m_nCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
}
