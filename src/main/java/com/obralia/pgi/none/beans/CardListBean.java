/*
 * Turns a comma-separated, URL-encoded list of card names into HTML option elements for a select
 * box. setList must run before getListAsHTMLOptions, which reads the array it fills.
 */
package com.obralia.pgi.none.beans;

import com.obralia.util.HTMLEncoder;

import java.net.URLDecoder;
import java.util.StringTokenizer;

public class CardListBean
{
    public String getListAsHTMLOptions() {
        StringBuffer sb = new StringBuffer();
        
        // A leading empty, preselected option means nothing is chosen until the user picks a card.
        sb.append("<OPTION SELECTED>\n");
        for(int i=0; i<m_strarCard.length; i++) {
            sb.append("<OPTION value=\"");
            sb.append(HTMLEncoder.encode(m_strarCard[i]));
            sb.append("\">");
            sb.append(HTMLEncoder.encode(m_strarCard[i]));
            sb.append("\n");
        }

        return sb.toString();
    }
    
    public void setList(String strListURLEncoded) {
        // StringTokenizer skips empty tokens, so "Visa,,JCB" yields two cards; a comma inside a
        // name must arrive encoded as %2C, which is decoded only after splitting.
        StringTokenizer st = new StringTokenizer(strListURLEncoded, ",");
        
        int nTokenCount = st.countTokens();
        
        m_strarCard = new String[nTokenCount];

        for(int i=0; i<nTokenCount; i++) {
            String strToken = st.nextToken();
            try {
                m_strarCard[i] = URLDecoder.decode(strToken);
            } catch(Exception e) {
                // If decoding fails, store the encoded version.
                
                m_strarCard[i] = strToken;
            }
        }
    }

    private String[] m_strarCard;
}
