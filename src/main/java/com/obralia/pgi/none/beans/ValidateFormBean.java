/*
 * Holds the card fields submitted from the form and checks them in hasErrors, which returns
 * whether any check failed and builds an HTML list of localized messages read back through
 * getErrorList. The setters run first, then hasErrors, then getErrorList; the list stays empty
 * until hasErrors has run. Messages come from the CollectBundle resource bundle in the locale
 * given by the language and country setters. The card number is also run through the mod 10 (Luhn)
 * check for the card types listed in m_strarMod10Cards.
 */
package com.obralia.pgi.none.beans;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

public class ValidateFormBean
{
    public void setType(String strType) {
        m_strType = strType;
    }
    
    public void setName(String strName) {
        m_strName = strName;
    }
    
    public void setNumber(String strNumber) {
        m_strNumber = strNumber;
    }
    
    public void setMonth(int nMonth) {
        m_nMonth = nMonth;
    }
    
    /**
     * A missing or non-numeric month is ignored and leaves the field at 0, which hasErrors reports
     * as "no month chosen".
     */
    public void setMonth(String strMonth) {
        try {
            setMonth(Integer.parseInt(strMonth));
        } catch (NumberFormatException e) {}
    }
    
    public void setYear(int nYear) {
        m_nYear = nYear;
    }
    
    public void setYear(String strYear) {
        try {
            setYear(Integer.parseInt(strYear));
        } catch (NumberFormatException e) {}
    }
    
    /**
     * The fallback to "en" keeps the bundle lookup from getting an empty language when the form
     * omits it.
     */
    public void setLocaleLanguage(String strLanguage) {
        if (strLanguage == null || strLanguage.length() == 0)
            m_strLocaleLanguage = "en";
        else
            m_strLocaleLanguage = strLanguage;
    }
    
    public void setLocaleCountry(String strCountry) {
        if (strCountry == null)
            m_strLocaleCountry = "";
        else
            m_strLocaleCountry = strCountry;
    }
    
    public boolean hasErrors() {
        // Each failed check adds one line to the list, so several messages can appear at once.
        ResourceBundle res = ResourceBundle.getBundle("com.obralia.pgi.none.CollectBundle",
                                                      new Locale(m_strLocaleLanguage,
                                                                 m_strLocaleCountry));
        
        boolean bHasErrors = false;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        
        // The String setters store null as given, so these length checks assume the form always
        // sends the field.
        if (m_strType.length() == 0) {
            pw.println("<li>" + res.getString("JSSelectCCType"));
            
            bHasErrors = true;
        }
        
        if (m_strName.length() == 0) {
            pw.println("<li>" + res.getString("JSEnterName"));
            
            bHasErrors = true;
        }
        
        if (m_strNumber.length() == 0) {
            pw.println("<li>" + res.getString("JSEnterNumber"));
            
            bHasErrors = true;
        }
        
        if (m_nMonth == 0) {
            pw.println("<li>" + res.getString("JSSelectMonth"));
            
            bHasErrors = true;
        }
        
        if (m_nYear == 0) {
            pw.println("<li>" + res.getString("JSSelectYear"));
            
            bHasErrors = true;
        }
        
        Calendar cal = Calendar.getInstance();
        int nCurrentYear = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to compare with the form's 1 to 12 months.
        int nCurrentMonth = cal.get(Calendar.MONTH) + 1;
        
        // && binds tighter than ||, so a card is past if its year is before this year, or it is
        // this year with an earlier month; e.g. in month 5 a card of this year with month 4 fails,
        // and month 0 of this year fails here as well as above.
        if (m_nYear != 0 && m_nYear < nCurrentYear || nCurrentYear == m_nYear && m_nMonth < nCurrentMonth) {
            pw.println("<li>" + res.getString("JSPastDate1"));
            pw.println("<br>" + res.getString("JSPastDate2"));
            
            bHasErrors = true;
        }
        
        int nLength = m_strNumber.length();
        
        // Spaces are allowed as group separators and are stripped before the checksum; the first
        // other non-digit adds one message and ends the scan.
        for(int i=0; i<nLength; i++) {
            char ch = m_strNumber.charAt(i);
            
            if (Character.isDigit(ch) == false && ch != ' ') {
                pw.println("<li>" + res.getString("JSDigitsOnly"));
                
                bHasErrors = true;
                
                break;
            }
        }
        
        // Runs even when the digit check failed, so a number with letters can produce both
        // messages.
        if (hasMod10(m_strType) &&
            checkMod10(m_strNumber) == false) {
            pw.println("<li>" + res.getString("JSInvalidNumber"));
            
            bHasErrors = true;
        }

        pw.close();
        sw.flush();
        
        m_strErrorList = sw.toString();
        
        return bHasErrors;
    }
    
    public String getErrorList() {
        return m_strErrorList;
    }
    
    private boolean hasMod10(String strType) {
        int nLength = m_strarMod10Cards.length;
        
        for(int i=0; i<nLength; i++) {
            if (strType.equals(m_strarMod10Cards[i]))
                return true;
        }
        
        return false;
    }
    
    /**
     * Luhn check over the digits with spaces removed, e.g. "79927398713" has odd length, so its
     * first 7 starts the sum, then pairs (9,9) (2,7) (3,9) (8,7) (1,3) add 9+9, 4+7, 6+9, 7+7,
     * 2+3, giving 70, which is valid; an empty number sums to 0 and also passes.
     */
    private boolean checkMod10(String strNumber) {
        strNumber = stripSpaces(strNumber);
        
        int nLength = strNumber.length();
        int nSum = 0;
        int nStart = 0;
        
        // With an odd length the first digit is added undoubled so the rest pairs off evenly, the
        // first of each pair doubled, which keeps the rightmost digit undoubled.
        if ((nLength % 2) != 0) {
            char ch = strNumber.charAt(0);
            nSum = ch - '0';
            nStart = 1;
        }
        
        for(int i=nStart; i<nLength; i+=2) {
            char cha = strNumber.charAt(i);
            char chb = strNumber.charAt(i+1);
            
            int na = (cha - '0') * 2;
            int nb = chb - '0';
            
            // A doubled digit above 9 (10 to 18) is replaced by the sum of its digits, which is
            // the same as subtracting 9.
            if (na > 9)
                na = na - 9;
            
            nSum += (na + nb);
        }
        
        return ((nSum % 10) == 0);
    }
    
    private String stripSpaces(String strValue) {
        StringBuffer sb = new StringBuffer();
        int nLength = strValue.length();
        
        for(int i=0; i<nLength; i++) {
            char ch = strValue.charAt(i);
            
            if (ch != ' ')
                sb.append(ch);
        }
        
        return sb.toString();
    }
    
    private String m_strType   = "";
    private String m_strName   = "";
    private String m_strNumber = "";
    private int    m_nMonth    = 0;
    private int    m_nYear     = 0;
    
    private String m_strLocaleLanguage = "";
    private String m_strLocaleCountry = "";
    
    private String m_strErrorList = "";
    
    /**
     * Card types are matched by exact, case-sensitive name; any other type skips the checksum.
     */
    private static final String[] m_strarMod10Cards = {
        "American Express",
        "Diners Club",
        "Discover",
        "JCB",
        "MasterCard",
        "Visa"
    };
}
