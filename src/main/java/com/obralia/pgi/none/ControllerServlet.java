/*
 * Routes form POSTs by path info, either showing the card-entry page or checking the submitted
 * card details. On "/check" it fills a ValidateFormBean from the request parameters and asks it
 * for errors. Failures go to the errors page with the bean as the "validate" attribute. Success
 * forwards the same request to a servlet path taken from the OrderProcessorURL parameter. Both JSP
 * dispatchers are looked up once in init and kept in static fields shared by every request.
 */
package com.obralia.pgi.none;

import com.obralia.pgi.none.beans.ValidateFormBean;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ControllerServlet extends HttpServlet
{
    /**
     * Must run before any doPost, since doPost forwards through the two static dispatchers without
     * checking them for null.
     */
    public void init() throws ServletException {
        ServletContext ctx = getServletContext();
        
        s_dispCollect = ctx.getRequestDispatcher(PAGE_COLLECT);
        s_dispErrors = ctx.getRequestDispatcher(PAGE_ERRORS);
    }
    
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // Only POSTs carry the form fields, so any GET is answered with 400.
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST); 
    }
    
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        String strPathInfo = req.getPathInfo();
        
        // Constant-first equals makes a null path info (no extra path after the servlet mapping)
        // fall through to the "Unknown path" error instead of throwing.
        if ("/collect".equals(strPathInfo)) {
            // The JSP reads the locale from the request attribute, so it must be set before the
            // forward.
            setLocale(req);
            
            s_dispCollect.forward(req, resp);
        } else
        if ("/check".equals(strPathInfo)) {
            ValidateFormBean bean = new ValidateFormBean();
            
            bean.setType(req.getParameter("Ecom_Payment_Card_Type"));
            bean.setName(req.getParameter("Ecom_Payment_Card_Name"));
            bean.setNumber(req.getParameter("Ecom_Payment_Card_Number"));
            bean.setMonth(req.getParameter("Ecom_Payment_Card_ExpDate_Month"));
            bean.setYear(req.getParameter("Ecom_Payment_Card_ExpDate_Year"));
            bean.setLocaleLanguage(req.getParameter("SiteLocale_Language"));
            bean.setLocaleCountry(req.getParameter("SiteLocale_Country"));
            
            // hasErrors also builds the HTML error list that Errors.jsp reads through the bean
            // stored just below.
            if (bean.hasErrors()) {
                req.setAttribute("validate", bean);
                
                setLocale(req);
                
                s_dispErrors.forward(req, resp);
            } else {
                String strURL = req.getParameter("OrderProcessorURL");                
                
                /*
                 * Convert the Order Processor URL back to http.
                 */
                if (strURL.startsWith("https")) {
                    strURL = "http" + strURL.substring(5);
                }
                
                URL url = new URL(strURL);
                String strFullPath = url.getFile();
                int nPathSectionPos = strFullPath.indexOf('/', 1);
                String strContextPath = strFullPath.substring(0, nPathSectionPos);
                String strServletPath = strFullPath.substring(nPathSectionPos);
                
                // getContext may return null or another webapp's context, and both differ from
                // this one, so the check below rejects them.
                ServletContext ctx = getServletContext().getContext(strContextPath);
                
                /*
                 * Only on to a servlet of this webapp, by a path of plain words: no dots, escapes,
                 * parameters or '-', so the forward never leads into WEB-INF or META-INF, which
                 * no request reaches.
                 */
                if (ctx != getServletContext() || !strServletPath.matches("(/\\w+)+")) {
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid OrderProcessorURL");
                    return;
                }
                
                ctx.getRequestDispatcher(strServletPath).forward(req, resp);
            }
        } else {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown path: " + strPathInfo); 
        }
    }
    
    /**
     * Only the language is used and the country is left empty; a missing or empty
     * SiteLocale_Language gives English.
     */
    private void setLocale(HttpServletRequest req) {
        String strCurrentLocale = req.getParameter("SiteLocale_Language");
        
        if (strCurrentLocale == null || strCurrentLocale.length() == 0)
            strCurrentLocale = "en";
        
        req.setAttribute("com.obralia.pgi.none.Locale", new Locale(strCurrentLocale, ""));
    }
    
    private static final String PAGE_COLLECT            = "/Collect.jsp";
    private static final String PAGE_ERRORS             = "/Errors.jsp"; 

    /**
     * Static, so init in any instance sets them for all instances.
     */
    private static RequestDispatcher s_dispCollect;
    private static RequestDispatcher s_dispErrors;
}
