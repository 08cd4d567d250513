/*
 * Turns a posted order or inquiry into e-mails for the merchant and the shopper, logs the request,
 * and then either forwards to a thank-you JSP or writes a plain-text summary. init gets the
 * settings from the subclass through getInitParameters, prepares the folders, the Freemarker
 * template cache and the card-field filter, and opens the database logger; every later method
 * reads the shared m_params. doPost drives each request in a fixed order: createRequestObject,
 * logRequest, setOrderNumber, initializeModel, sendMessageToMerchant, then sendMessageToShopper.
 * The two send methods render templates through getTemplate and createMessage and deliver through
 * sendMessage, which tries the SMTP servers in turn. A GET on /status renders a diagnostic page
 * for permitted addresses, and the CacheListener callbacks write template-cache events to the
 * servlet log.
 */
package com.obralia.pgi.op;

import com.obralia.pgi.op.is.ISRequest;
import com.obralia.pgi.op.log.DBLogger;
import com.obralia.util.HTMLEncoder;
import com.obralia.util.http.EmptyParameterFilter;
import com.obralia.util.http.ParameterFilterSet;
import com.obralia.util.http.ParameterSet;

import freemarker.template.CacheElement;
import freemarker.template.CacheEvent;
import freemarker.template.CacheListener;
import freemarker.template.FileTemplateCache;
import freemarker.template.Template;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.Provider;
import java.security.Security;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the base class which performs the template
 * processing and communication with merchant and shopper.
 * <p>
 * Subclasses have to implement the methods <code>getInitParameters</code>,
 * <code>generateOrderNumber</code>, <code>insertMECFile</code>
 * and <code>getLogFile</code>. The method <code>createRequestObject</code>
 * may be overridden to create the appropriate request objects.
 * <p>
 * The following functionality is located in this class:
 * <ol>
 *   <li>The <code>doGet</code> method is implemented here.<br>
 *   The following paths are valid:
 *   <ul>
 *     <li><b>/status</b><br>
 *       Shows some status information.<br>
 *  </ul>
 *   <li>Handling of the <code>doPost</code> method. This method
 *   calls the other functions in this class. The request object
 *   is obtained by calling the method <code>createRequestObject</code>
 *   and is derived from <code>StandardRequest</code>.
 *   <li>Creation of messages based on Freemarker templates.
 *   <li>Setting of order numbers. The generation of order numbers
 *   is left to subclasses.
 * </ol>
 */
public abstract class OPServlet extends HttpServlet implements CacheListener
{
  /**
   * Reads the parameters, creates the folders, the template cache,
   * the parameter filters and the database logger.
   */
  public void init( ServletConfig config) throws ServletException
  {
    // The superclass must run first so that log, getServletContext and getInitParameter work
    // inside the subclass's getInitParameters and in the steps below.
    super.init( config);

    // Must be assigned before any other step, because every following line and every request
    // handler reads m_params; a subclass returning null would fail at the getLogFolder call a few
    // lines down.
    m_params = getInitParameters();

    // These status values start fresh on each init and are only displayed by doGet; doPost updates
    // the counter and the last-order date.
    m_dateStarted = new Date();
    m_cntOrders = 0;

    // The format always shows exactly two fraction digits with grouping, so formatNumber(1234.5)
    // gives "1,234.50" under an English default locale; separators follow the JVM default locale
    // because NumberFormat.getInstance() is used.
    m_fmtNumber.setMinimumFractionDigits( 2);
    m_fmtNumber.setMaximumFractionDigits( 2);
    m_fmtNumber.setGroupingUsed( true);

    File fldLog = m_params.getLogFolder();
    // mkdirs is tried only when the folder is missing, and a failure is only logged, so init still
    // completes; later file logging then reports its IOException through logRequestToFile.
    if( ! fldLog.exists() && ! fldLog.mkdirs())
    {
      log( "Cannot create log folder: " + fldLog.getPath());
    }

    File fldTmp = m_params.getTmpFolder();
    if( ! fldTmp.exists() && ! fldTmp.mkdirs())
    {
      log( "Cannot create temp folder: " + fldTmp.getPath());
    }

    // These are context-relative JSP paths used by the request dispatcher in doPost; subclasses
    // can replace the protected fields after calling super.init.
    m_strThankYouOrdPageURL = "/ThankYouOrd.jsp";
    m_strThankYouInqPageURL = "/ThankYouInq.jsp";
    m_strThankYouForwardURL = "/ThankYouFwd.jsp";
    // Copied once here, while printState reads m_params.get121URL() on every status request, so
    // the two can differ if the parameters bean changes later.
    m_str121URL = m_params.get121URL();

    // A missing template folder is only logged, so init still completes and the failure shows up
    // later as "Template not found!" errors when messages are built.
    if( ! m_params.getTplFolder().exists())
    {
      log( "Template folder does not exist!");
    }

    // Mail templates are looked up in the "emails" subfolder of the template folder; registering
    // this servlet as listener routes cache events to the four CacheListener methods at the end of
    // the class.
    File fldEmails = new File( m_params.getTplFolder(), "emails");
    m_cacheTmpl = new FileTemplateCache( fldEmails);
    m_cacheTmpl.addCacheListener( this);

    try
    {
      // A failure here is logged and not rethrown, so the servlet still starts and requests on the
      // /is path still construct ISRequest objects.
      ISRequest.init( config.getServletContext());
    }
    catch( IOException e)
    {
      log( "Cannot initialize InternetSecure property tables!", e);
    }

    // Card data is emptied before parameters are logged
    EmptyParameterFilter filterEmpty = new EmptyParameterFilter();
    // One filter instance serves all listed names; each spelling, such as xxxcard_name and
    // xxxCard_Name, is registered on its own, and a new card field must be added here to be
    // emptied in the file log and in the DB logger, which receives this same set.
    m_setParamFilter.addFilter( "Ecom_Payment_Card_ExpDate_Day", filterEmpty);
    m_setParamFilter.addFilter( "Ecom_Payment_Card_ExpDate_Month", filterEmpty);
    m_setParamFilter.addFilter( "Ecom_Payment_Card_ExpDate_Year", filterEmpty);
    m_setParamFilter.addFilter( "Ecom_Payment_Card_Name", filterEmpty);
    m_setParamFilter.addFilter( "Ecom_Payment_Card_Number", filterEmpty);
    m_setParamFilter.addFilter( "Ecom_Payment_Card_Type", filterEmpty);
    m_setParamFilter.addFilter( "Ecom_Payment_Card_Verification", filterEmpty);
    m_setParamFilter.addFilter( "CardHolder", filterEmpty);
    m_setParamFilter.addFilter( "CardType", filterEmpty);
    m_setParamFilter.addFilter( "xxxCCType", filterEmpty);
    m_setParamFilter.addFilter( "xxxcard_name", filterEmpty);
    m_setParamFilter.addFilter( "xxxCard_Name", filterEmpty);

    // The filter set must be complete before this point, because it is handed to the DBLogger
    // constructor.
    if( m_params.isDBLogging())
    {
      try
      {
        // The logger opens against the configured data source; any exception from it is caught
        // below instead of failing init.
        m_dbLogger = new DBLogger( m_params.getDataSourceName(), m_setParamFilter);
      }
      catch( Exception e)
      {
        log( "Cannot initialize database connection! Requests are logged to files.", e);
        // On failure the data source name is cleared and m_dbLogger stays null; doPost and
        // logRequest both check isDBLogging before they use m_dbLogger.
        m_params.setDataSourceName( null);
      }
    }
  }

  /**
   * Return the parameters needed for initialization.
   * This function is called at startup (init) when
   * the subclass must gather the necessary parameters.
   *
   * @return the parameters object
   */
  protected abstract OPParametersBean getInitParameters();

  /**
   * Generate a new order number for the given request.
   * <p> Note that this method does not set the order number.
   * The order number is accessed through the request object.
   *
   * @param orderRequest is the current request
   * @return the new order number for this request
   */
  protected abstract String generateOrderNumber(StandardRequest orderRequest);

  /**
   * Insert or persist a MEC <em>string</em> with respect to
   * the current request. This is called when the MEC file
   * is not attached to the merchant message.
   *
   * @param orderRequest is the current request
   * @param mecFile is the generated MEC
   */
  protected abstract void insertMECFile( StandardRequest orderRequest, String mecFile) throws Exception;

  /**
   * Return a File where this orderRequest should be logged.
   *
   * @param orderRequest current request
   * @return the log file
   */
  protected abstract File getLogFile( StandardRequest orderRequest);


  /**
   * For status information.
   */
  public void doGet( HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {
    // getPathInfo is null for a request to the bare servlet path; "/status".equalsIgnoreCase(null)
    // is false, so such a request gets the 404 below.
    String path = req.getPathInfo();

    // The path is compared case-insensitively, so "/STATUS" also works, and the client IP must
    // pass hasAccess; a denied address gets the same 404 as an unknown path.
    if( "/status".equalsIgnoreCase( path) && m_params.hasAccess( req.getRemoteAddr()))
    {
      res.setContentType( "text/html");

      PrintWriter pw = res.getWriter();
      pw.println( "<html>");
      pw.println( "<head><title>OP Status</title></head>");
      pw.println( "<body>");
      pw.println( "<h1>" + getServletInfo() + "</h1>");

      pw.println( "<table>");
      pw.println( "<tr><td>Started at:</td><td>" + m_dateStarted.toString() + "</td></tr>");
      // Stays "NEVER" until a request that is not ignored reaches the order-number step in doPost.
      pw.println( "<tr><td>Last order placed at:</td><td>" + ( m_dateLastOrder == null ? "NEVER" : m_dateLastOrder.toString()) + "</td></tr>");
      pw.println( "<tr><td>Orders placed:</td><td>" + m_cntOrders + "</td></tr>");
      pw.println( "</table>");

      pw.println( "<br><hr><br>");

      // Subclasses add their own tables by overriding printState; the generic table is written by
      // the base version.
      printState( pw);

      pw.println( "<br><hr><br>");

      pw.println( "<h2>Database Connection</h2>");

      if( m_params.isDBLogging())
      {
        pw.println( "<table>");
        pw.println( "<tr><td>Data Source:</td><td>" + m_params.getDataSourceName() + "</td></tr>");
        pw.println( "</table>");
      }
      else
      {
        pw.println( "<p><em>No DB Logging!</em>.");
      }

      pw.println( "<br><hr><br>");

      pw.println( "<h2>Security Providers</h2>");
      // Lists the JCA security providers installed in this JVM, in their preference order.
      Provider[] providers = Security.getProviders();
      pw.println( "<table border='1'>");
      pw.println( "<tr><th>Provider</th><th>Version</th><th>Info</th></tr>");
      for( int i = 0; i < providers.length; i ++)
      {
        pw.println( "<tr><td>" + providers[i].getName() + "</td><td>" + providers[i].getVersion() + "</td><td>" + providers[i].getInfo() + "</td></tr>");
      }
      pw.println( "</table>");

      pw.println( "<br><hr><br>");

      pw.println( "<h2>Cached Templates</h2>");
      // Shows the folder the cache reads from, which init set to the "emails" subfolder of the
      // template folder.
      pw.println( "<p>Cache folder: <code>" + m_cacheTmpl.getPath() + "</code>");
      pw.println( "<table>");
		  pw.println( "<tr><th>File Name</th><th>Last Modified</th></tr>");
      // Only templates that have been loaded so far appear; a template never requested since
      // startup is not listed.
      for( Iterator itCached = m_cacheTmpl.listCachedFiles(); itCached.hasNext();)
      {
        CacheElement cached = (CacheElement) itCached.next();
        String strName = cached.getName();
        long lastModified = cached.lastModified();
        String strLastModified = "N/A";
        // A negative modification time is shown as "N/A" instead of being turned into a date.
        if( lastModified >= 0)
        {
          strLastModified = ( new Date( lastModified)).toString();
        }
        pw.println( "<tr><td><code>" + strName + "</code></td><td>" + strLastModified + "</td></tr>");
      }
      pw.println( "</table>");

      pw.println( "<br><hr><br>");

      pw.println( "<h2>ServletConfig</h2>");
      pw.println( "<h3>Init Parameters</h3>");
      // The servlet's own init parameters are listed here; names and values are HTML-encoded
      // before being written into the table.
      Enumeration itConfig = getInitParameterNames();
      pw.println( "<table border=1>");
      while( itConfig.hasMoreElements())
      {
        String strName = (String) itConfig.nextElement();
        String strValue = getInitParameter( strName);
        if( strValue == null)
        {
          strValue = "N/A";
        }
        pw.println( "<tr><td>" + HTMLEncoder.encode( strName) + "</td><td>" + HTMLEncoder.encode( strValue) + "</td></tr>");
      }
      pw.println( "</table>");

      pw.println( "<br><hr><br>");

      pw.println( "<h2>ServletContext</h2>");
      ServletContext servletContext = getServletContext();
      // Reports the Servlet API version the container implements, for example "2.3".
      pw.println( "<p>Servlet API Version: " + servletContext.getMajorVersion() + "." + servletContext.getMinorVersion());
      pw.println( "<p>Server Info: " + servletContext.getServerInfo());
      pw.println( "<h3>Init Parameters</h3>");
      // Context-wide init parameters are listed separately from the servlet's own parameters
      // above.
      Enumeration itContext = getServletContext().getInitParameterNames();
      pw.println( "<table border=1>");
      while( itContext.hasMoreElements())
      {
        String strName = (String) itContext.nextElement();
        String strValue = getServletContext().getInitParameter( strName);
        if( strValue == null)
        {
          strValue = "N/A";
        }
        pw.println( "<tr><td>" + HTMLEncoder.encode( strName) + "</td><td>" + HTMLEncoder.encode( strValue) + "</td></tr>");
      }
      pw.println( "</table>");

      pw.println( "<h3>Attributes</h3>");
      // Every context attribute is rendered through its toString and HTML-encoded.
      Enumeration itAttributes = servletContext.getAttributeNames();
      pw.println( "<table border=1>");
      while( itAttributes.hasMoreElements())
      {
        String strName = (String) itAttributes.nextElement();
        String strValue = servletContext.getAttribute( strName).toString();
        if( strValue == null)
        {
          strValue = "N/A";
        }
        pw.println( "<tr><td>" + HTMLEncoder.encode( strName) + "</td><td>" + HTMLEncoder.encode( strValue) + "</td></tr>");
      }
      pw.println( "</table>");

      pw.println( "</body>");
      pw.println( "</html>");
    }
    else
    {
      // Any path other than /status, and any address refused by hasAccess, ends here.
      res.sendError( HttpServletResponse.SC_NOT_FOUND);
    }
  }

  /**
   * This method prints out a table as part of the <code>doGet</code> function
   * to display the current state of the servlet. It may be overridden
   * by subclasses to show additional state.
   *
   * @param out the writer of the servlet
   */
  protected void printState( PrintWriter out)
  {
    out.println( "<h2>State Parameters</h2>");

    out.println( "<h3>Generic</h3>");
    out.println( "<table border=1>");

    // Each folder row gets a third, red cell only when the folder is missing or is not a
    // directory; a healthy folder shows just its path.
    File fldLog = m_params.getLogFolder();
    out.print( "<tr><th>Log Folder</th><td>" + HTMLEncoder.encode( fldLog.getPath()) + "</td>");
    if( ! fldLog.exists())
    {
      out.print( "<td><font color=red>DOESN'T EXIST!</font></td>");
    }
    else if( ! fldLog.isDirectory())
    {
      out.print( "<td><font color=red>NOT A DIRECTORY!</font></td>");
    }
    out.println( "</tr>");

    File fldTmp = m_params.getTmpFolder();
    out.print( "<tr><th>Tmp Folder</th><td>" + HTMLEncoder.encode( fldTmp.getPath()) + "</td>");
    if( ! fldTmp.exists())
    {
      out.print( "<td><font color=red>DOESN'T EXIST!</font></td>");
    }
    else if( ! fldTmp.isDirectory())
    {
      out.print( "<td><font color=red>NOT A DIRECTORY!</font></td>");
    }
    out.println( "</tr>");

    File fldTpl = m_params.getTplFolder();
    out.print( "<tr><th>TPL Folder</th><td>" + HTMLEncoder.encode( fldTpl.getPath()) + "</td>");
    if( ! fldTpl.exists())
    {
      out.print( "<td><font color=red>DOESN'T EXIST!</font></td>");
    }
    else if( ! fldTpl.isDirectory())
    {
      out.print( "<td><font color=red>NOT A DIRECTORY!</font></td>");
    }
    out.println( "</tr>");

    // The three optional addresses show "N/A" when they are not configured; the has* checks keep
    // getErrorEmail and its peers from being called when unset.
    out.println( "<tr><th>Error Email</th><td>" + ( m_params.hasErrorEmail() ? HTMLEncoder.encode( m_params.getErrorEmail().toString()) : "N/A") + "</td></tr>");
    out.println( "<tr><th>Archive Email</th><td>" + ( m_params.hasArchiveEmail() ? HTMLEncoder.encode( m_params.getArchiveEmail().toString()) : "N/A") + "</td></tr>");
    out.println( "<tr><th>Service Email</th><td>" + ( m_params.hasServiceEmail() ? HTMLEncoder.encode( m_params.getServiceEmail().toString()) : "N/A") + "</td></tr>");

    out.print( "<tr><th>SMTP Servers</th><td><ol type=\"i\">");
    // The list is printed in the same order in which sendMessage tries the servers.
    for( Iterator itSMTP = m_params.getSMTPServerList().iterator(); itSMTP.hasNext();)
    {
      out.print( "<li>" + HTMLEncoder.encode( (String) itSMTP.next()));
    }
    out.println( "</ol></td></tr>");

    out.println( "<tr><th>ThankYouOrd page</th><td>" + HTMLEncoder.encode( m_strThankYouOrdPageURL) + "</td></tr>");
    out.println( "<tr><th>ThankYouInq page</th><td>" + HTMLEncoder.encode( m_strThankYouInqPageURL) + "</td></tr>");
    out.println( "<tr><th>ThankYouFwd page</th><td>" + HTMLEncoder.encode( m_strThankYouForwardURL) + "</td></tr>");
    // Read from the parameters bean, not from the m_str121URL copy that doPost passes to the
    // thank-you page.
    out.println( "<tr><th>121 URL</th><td>" + HTMLEncoder.encode( m_params.get121URL()) + "</td></tr>");

    // In attach mode the MEC goes into the merchant mail as an attachment; otherwise the
    // subclass's insertMECFile stores it.
    out.println( "<tr><th>Attach MEC File</th><td>" + ( m_params.isAttachMECFile() ? "Yes" : "No") + "</td></tr>");
    out.println( "<tr><th>Send from Service</th><td>" + ( m_params.isSendFromService() ? "Yes" : "No") + "</td></tr>");
    out.println( "<tr><th>Debug Mode</th><td>" + ( m_params.isDebug() ? "Yes" : "No") + "</td></tr>");

    out.print( "<tr><th>Access List</th><td><ol type=\"i\">");
    // Lists the addresses that hasAccess checks before serving the status page.
    String[] arrIP = m_params.getAccessIPArray();
    for( int i = 0; i < arrIP.length; i ++)
    {
      out.print( "<li>" + arrIP[i]);
    }
    out.println( "</ol></td></tr>");

    out.println( "</table>");
  }

  /**
   * Retrieves a resource bundle for the given base name
   * and locale. If that bundle cannot be loaded the method
   * falls back to <tt>Locale( "en", "")</tt>.
   *
   * @param base is the offset in the class path
   * @param locale is the local for which the resource is requested
   * @return the resource bundle for the given local or default,
   *         <code>null</code> if neither can be loaded
   */
  private ResourceBundle getBundle( String base, Locale locale)
  {
    // The result is null only when both the requested and the "en" lookups fail.
    ResourceBundle bundle = null;

    try
    {
      // getBundle already falls back through the default locale and the base bundle on its own; it
      // throws MissingResourceException only when none of them exists.
      bundle = ResourceBundle.getBundle( base, locale);
    }
    catch( MissingResourceException e)
    {
      log( "Cannot load bundle!", e);
    }

    // Second try with plain English; for example, a request for fr_CA with no French,
    // default-locale or base bundle ends up with the "en" bundle if one exists.
    if( bundle == null)
    {
      try
      {
        bundle = ResourceBundle.getBundle( base, new Locale( "en", ""));
      }
      catch( MissingResourceException e)
      {
        log( "Cannot load default bundle!", e);
      }
    }

    return bundle;
  }


  /**
   * The <code>doPost</code> method is implemented as follows:
   * <ol>
   *   <li>Create the order object to record the request using <code>createRequestObject</code>
   *   <li>Logs the request
   *   <li>Stops if the request is to be ignored
   *   <li>Gets the resource bundle for the locale of the shopper
   *   <li>Calls <code>sendMessageToMerchant</code> and <code>sendMessageToShopper</code>
   *   <li>Takes care of the <em>Thank You</em> and the <em>Thank You Forward</em> page if necessary
   *   <li>Updates the database log entry if DB logging is enabled
   * </ol>
   */
  public void doPost( HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
  {
    // Start time for the duration passed to the DB logger at the end of the request.
    Date timeStarted = new Date();

    // The content type is set before any writer is obtained; a forwarded JSP may set its own type.
    res.setContentType( "text/plain");
    PrintWriter out = null;

    // The result must not be null, because the calls that follow use it without a check.
    StandardRequest orderRequest = createRequestObject( req);
    // A new ErrorLogger is built for each request and closed at the end; attaching it to the
    // request makes orderRequest.logError report through it.
    ErrorLogger logger = new ErrorLogger( this, req, m_params.getErrorEmail(), m_params.getServiceEmail(), m_params.getSMTPServerList());
    orderRequest.setLogger( logger);

    // Logging runs before the ignore check, so ignored requests still leave a line in ignored.log
    // through logRequestToFile.
    logRequest( orderRequest);

    // Ignored requests get a short plain-text answer and no messages are built or sent.
    if( orderRequest.ignoreRequest())
    {
      PrintWriter pw = res.getWriter();
      pw.println( "Request Ignored!");

      return;
    }

    // The bundle is stored under the attribute name of the i18n taglib's ResourceHelper, so the
    // thank-you JSPs render in the shopper's language.
    ResourceBundle bundle = getBundle( "com.obralia.pgi.op.ThankYouBundle", orderRequest.getLocale());
    req.setAttribute( "org.apache.taglibs.i18n.ResourceHelper.Bundle", bundle);

    // The response locale follows the bundle actually loaded, which may be the English fallback
    // rather than the requested locale.
    res.setLocale( bundle.getLocale());

    boolean fMsgMer = false;
    boolean fMsgShp = false;
    try
    {
      // Gateway, profile and order number go onto the logger before any mail is sent, so later
      // error reports carry them.
      logger.setGateway( orderRequest.getGatewayName());
      logger.setMerchantNumber( orderRequest.getGatewayProfile());
      // If logRequestToFile already assigned a number, setOrderNumber leaves it unchanged, so the
      // logged number and the mailed number match.
      setOrderNumber( orderRequest);
      logger.setOrderNumber( orderRequest.getOrderNumber());

      // The last-order date is the request's own timestamp rather than the current time.
      m_dateLastOrder = orderRequest.getTimeStamp();
      // not synchronized!
      m_cntOrders ++;

      // The model must be filled before both send calls, since every template is rendered from
      // orderRequest.m_model.
      orderRequest.initializeModel();
      // The shopper message is attempted even when the merchant message fails; each call returns
      // its own delivery flag and catches its own exceptions.
      fMsgMer = sendMessageToMerchant( orderRequest);
      fMsgShp = sendMessageToShopper( orderRequest);

      // With the thank-you page the response comes from a JSP; otherwise the plain-text summary in
      // the else branch is written.
      if( orderRequest.showThankYouPage())
      {
        String strPageURL;
        if( orderRequest.forwardThankYouPage())
        {
          strPageURL = m_strThankYouForwardURL;
        }
        else
        {
          // Online, offline and other payment choices count as orders; item and general inquiries
          // get the inquiry page.
          switch( orderRequest.getPaymentChoice())
          {
            // orders
            case Requester.PAYMENT_CHOICE_ONLINE:
            case Requester.PAYMENT_CHOICE_OFFLINE:
            case Requester.PAYMENT_CHOICE_OTHER:
              strPageURL = m_strThankYouOrdPageURL;
              break;
            // inquiries
            case Requester.PAYMENT_CHOICE_ITEM_INQUIRY:
            case Requester.PAYMENT_CHOICE_GENERAL_INQUIRY:
              strPageURL = m_strThankYouInqPageURL;
              break;
            default:
              // An unknown choice is logged and then handled like an order.
              orderRequest.logError( "Unknown payment choice: " + orderRequest.getPaymentChoiceName());
              strPageURL = m_strThankYouOrdPageURL;
          }
        }
        // These request attributes are what the thank-you JSP reads: both delivery flags, the
        // order number, the merchant e-mail and the 121 URL.
        req.setAttribute( "com.obralia.pgi.op.MerchantMsgSent", new Boolean( fMsgMer));
        req.setAttribute( "com.obralia.pgi.op.ShopperMsgSent", new Boolean( fMsgShp));
        req.setAttribute( "com.obralia.pgi.op.OrderNumber", orderRequest.getOrderNumber());
        req.setAttribute( "com.obralia.pgi.op.MerEmail1", orderRequest.getMerchantAddress().m_strEmail);
        req.setAttribute( "com.obralia.pgi.op.121URL", m_str121URL);

        ( getServletContext().getRequestDispatcher( strPageURL)).forward( req, res);
      }
      else
      {
        // The writer is stored in out so that the catch block below reuses it.
        out = res.getWriter();
        out.println( "Approved: " + ( orderRequest.isApproved() ? "Yes" : "No"));
        out.println();
        out.println( "Merchant Message Sent: " + ( fMsgMer ? "Yes" : "No"));
        out.println( "Shopper  Message Sent: " + ( fMsgShp ? "Yes" : "No"));
        out.println();
        out.println( orderRequest.getApprovalText());
      }
    }
    catch( Exception e)
    {
      // Any exception from the steps above is logged with its stack trace and the message text is
      // also written to the client.
      orderRequest.logError( "doPost Exception: " + e.getMessage(), e);

      // The writer is only fetched here when the failure happened before the plain-text branch
      // obtained it.
      if( out == null)
      {
        out = res.getWriter();
      }
      out.println( "doPost Exception: ");
      out.println( e.getMessage());
    }

    // End time for the duration: a start at 10:00:00.000 and an end at 10:00:01.250 give 1250
    // milliseconds.
    Date timeEnded = new Date();

    if( m_params.isDBLogging())
    {
      // The entry made earlier by logRequest is updated with both delivery flags, the encryption
      // flag set in sendMessageToMerchant and the elapsed time.
      m_dbLogger.updateEntry( orderRequest, fMsgMer, fMsgShp, orderRequest.isMerchatMsgEncrypted(), ( timeEnded.getTime() - timeStarted.getTime()));
    }

    // Ends this request's ErrorLogger.
    logger.close();
  }


  /**
   * This method creates the object which hold the request.
   * Without path info a <code>StandardRequest</code> object is created,
   * for the path info <tt>/is</tt> an <code>ISRequest</code> object.
   * Any other path info is logged and a <code>StandardRequest</code>
   * object is created. It may be overridden to create specific
   * subclass objects.
   * <p>
   * The returned value may not be <code>null</code>
   *
   * @param req is the HTTP request
   * @return the request object
   */
  protected StandardRequest createRequestObject( HttpServletRequest req)
  {
    // A null path info means the servlet was called without a suffix.
    String strPath = req.getPathInfo();
    if( strPath == null)
    {
      // The plain request type is used when there is no path info.
      return new StandardRequest( req);
    }
    else if( strPath.equalsIgnoreCase( "/is"))
    {
      // The match is case-insensitive, so "/IS" also selects ISRequest.
      return new ISRequest( req);
    }
    else
    {
      // An unknown path is logged but still processed as a standard request instead of being
      // rejected.
      StandardRequest orderRequest = new StandardRequest( req);
      log( "Invalid path info: " + strPath);

      return orderRequest;
    }
  }


  /**
   * Processes the template in <code>tplMessage</code> using
   * the <code>model</code> in <code>orderRequest</code>. The result
   * is returned as a <code>String</code>.
   *
   * @param tplMessage the template to be processed, <code>null</code> if none was found
   * @param orderRequest the current request object with the data model
   * @return a <code>String</code> or the empty string without a template or in case of exception
   */
  private String createMessage( Template tplMessage, StandardRequest orderRequest)
  {
    // A missing template yields an empty body after logging, so the mail is still sent with that
    // part empty.
    if( tplMessage == null)
    {
      orderRequest.logError( "Template not found!");
      return "";
    }

    try
    {
      StringWriter sw = new StringWriter();
      // Renders against m_model, which initializeModel filled and which the merchant-message
      // methods may have extended with exception keys.
      tplMessage.process( orderRequest.m_model, new PrintWriter( sw));
      // Closing a StringWriter has no effect on its buffer, so toString still returns the full
      // text.
      sw.close();

      return sw.toString();
    }
    catch( IOException e)
    {
      // Only IOException is turned into an empty result here; the error is recorded on the
      // request.
      orderRequest.logError( "Exception while creating message.", e);
      return "";
    }
  }

  /**
   * Obtains a template given the a name. The template
   * is located in the folder with the templates using
   * a name based on the following rules (in order):
   * <ol>
   *   <li><tt>basename_lang_country.msg</tt></li>
   *   <li><tt>basename_lang.msg</tt></li>
   *   <li><tt>basename_en.msg</tt></li>
   * </ol>
   * The parameters <tt>lang</tt> and <tt>country</tt>
   * are usually obtained from the request through
   * {@link StandardRequest#getLocaleLanguage()} and
   * {@link StandardRequest#getLocaleCountry()}.
   *
   * @param strName the basename
   * @param strLanguage the language
   * @param strCountry the country
   * @return the template or <tt>null</tt> if none is found
   */
  protected Template getTemplate( String strName, String strLanguage, String strCountry)
  {
    // Lookups go from most to least specific, and strCountry must not be null since its length is
    // read.
    Template tpl = null;

    // An empty country skips the first lookup; for example ("ShpOrdTXT", "de", "AT") tries
    // ShpOrdTXT_de_AT.msg, then ShpOrdTXT_de.msg, then ShpOrdTXT_en.msg.
    if( strCountry.length() > 0)
    {
      tpl = m_cacheTmpl.getTemplate( strName + "_" + strLanguage + "_" + strCountry + MSG_EXT);
    }

    if( tpl == null)
    {
      tpl = m_cacheTmpl.getTemplate( strName + "_" + strLanguage + MSG_EXT);
    }

    if( tpl == null)
    {
      // The English fallback is the last step; when the language is already "en" this repeats the
      // previous lookup, and null is returned if even this is missing.
      tpl = m_cacheTmpl.getTemplate( strName + "_" + "en" + MSG_EXT);
    }

    return tpl;
  }


  /**
   * Creates a text message to the merchant. This
   * method should be overridden if custom messages
   * are needed.
   *
   * @param orderRequest current order request object
   * @param errInsert error from insertMECFile
   * @param errCrypt error from createEncryptedMEC
   * @return <code>String</code> with the content of the message
   *         delivered to the merchant
   */
  protected String createTextMessageForMerchant( StandardRequest orderRequest, Exception errInsert, Exception errCrypt)
  {
    // The exception texts are put into the shared model under exceptionInsert and exceptionEncrypt
    // so the merchant templates can show them; nothing is put when there was no error.
    if( errInsert != null)
    {
      orderRequest.m_model.put( "exceptionInsert", errInsert.getMessage());
    }
    if( errCrypt != null)
    {
      orderRequest.m_model.put( "exceptionEncrypt", errCrypt.getMessage());
    }

    // Creates text for an order or an inquiry
    switch( orderRequest.getPaymentChoice())
    {
      case Requester.PAYMENT_CHOICE_ONLINE:
      case Requester.PAYMENT_CHOICE_OFFLINE:
      case Requester.PAYMENT_CHOICE_OTHER:
        return createMessage( getTemplate( MERORDTXT_MSG, orderRequest.getLocaleLanguage(), orderRequest.getLocaleCountry()), orderRequest);
      case Requester.PAYMENT_CHOICE_ITEM_INQUIRY:
      case Requester.PAYMENT_CHOICE_GENERAL_INQUIRY:
        return createMessage( getTemplate( MERINQTXT_MSG, orderRequest.getLocaleLanguage(), orderRequest.getLocaleCountry()), orderRequest);
      default:
        orderRequest.logError( "Unknown payment choice: " + orderRequest.getPaymentChoiceName());
        return createMessage( getTemplate( MERORDTXT_MSG, orderRequest.getLocaleLanguage(), orderRequest.getLocaleCountry()), orderRequest);
    }
  }

  /**
   * Creates an HTML message to the merchant. This
   * method should be overridden if custom HTML messages
   * are needed.
   *
   * @param orderRequest current order request object
   * @param errInsert error from insertMECFile
   * @param errCrypt error from createEncryptedMEC
   * @return <code>String</code> with the content of the message
   *         delivered to the merchant
   */
  protected String createHtmlMessageForMerchant( StandardRequest orderRequest, Exception errInsert, Exception errCrypt)
  {
    // The HTML variant puts the same keys as the text variant, so calling both in either order
    // leaves the model the same.
    if( errInsert != null)
    {
      orderRequest.m_model.put( "exceptionInsert", errInsert.getMessage());
    }
    if( errCrypt != null)
    {
      orderRequest.m_model.put( "exceptionEncrypt", errCrypt.getMessage());
    }

    // Creates text for an order or an inquiry
    switch( orderRequest.getPaymentChoice())
    {
      case Requester.PAYMENT_CHOICE_ONLINE:
      case Requester.PAYMENT_CHOICE_OFFLINE:
      case Requester.PAYMENT_CHOICE_OTHER:
        return createMessage( getTemplate( MERORDHTML_MSG, orderRequest.getLocaleLanguage(), orderRequest.getLocaleCountry()), orderRequest);
      case Requester.PAYMENT_CHOICE_ITEM_INQUIRY:
      case Requester.PAYMENT_CHOICE_GENERAL_INQUIRY:
        return createMessage( getTemplate( MERINQHTML_MSG, orderRequest.getLocaleLanguage(), orderRequest.getLocaleCountry()), orderRequest);
      default:
        orderRequest.logError( "Unknown payment choice: " + orderRequest.getPaymentChoiceName());
        return createMessage( getTemplate( MERORDHTML_MSG, orderRequest.getLocaleLanguage(), orderRequest.getLocaleCountry()), orderRequest);
    }
  }


  /**
   * Generate the PG Header for the message header field
   * This method can be overridden
   *
   * @param orderRequest current request object
   * @return payment choice name, gateway name and profile
   */
  protected String getPGHeader( StandardRequest orderRequest)
  {
    // Joins three values with slashes: a choice name X, gateway G and profile P give "X/G/P", sent
    // as the HEADER_PG mail header.
    return orderRequest.getPaymentChoiceName() + "/" + orderRequest.getGatewayName() + "/" + orderRequest.getGatewayProfile();
  }

  /**
   * Creates a text message to the shopper. This
   * method should be overridden if custom messages
   * are needed.
   *
   * @param orderRequest current order request object
   * @return <code>String</code> with the content of the message
   *         delivered to the shopper
   */
  protected String createTextMessageForShopper( StandardRequest orderRequest)
  {
    // Same mapping as for the merchant, using ShpOrdTXT and ShpInqTXT.
    switch( orderRequest.getPaymentChoice())
    {
      case Requester.PAYMENT_CHOICE_ONLINE:
      case Requester.PAYMENT_CHOICE_OFFLINE:
      case Requester.PAYMENT_CHOICE_OTHER:
        return createMessage( getTemplate( SHPORDTXT_MSG, orderRequest.getLocaleLanguage(), orderRequest.getLocaleCountry()), orderRequest);
      case Requester.PAYMENT_CHOICE_ITEM_INQUIRY:
      case Requester.PAYMENT_CHOICE_GENERAL_INQUIRY:
        return createMessage( getTemplate( SHPINQTXT_MSG, orderRequest.getLocaleLanguage(), orderRequest.getLocaleCountry()), orderRequest);
      default:
        orderRequest.logError( "Unknown payment choice: " + orderRequest.getPaymentChoiceName());
        return createMessage( getTemplate( SHPORDTXT_MSG, orderRequest.getLocaleLanguage(), orderRequest.getLocaleCountry()), orderRequest);
    }
  }

  /**
   * Creates a HTML message to the shopper. This
   * method should be overridden if custom HTML messages
   * are needed.
   *
   * @param orderRequest current order request object
   * @return <code>String</code> with the content of the message
   *         delivered to the shopper
   */
  protected String createHtmlMessageForShopper( StandardRequest orderRequest)
  {
    // Same mapping, using ShpOrdHTML and ShpInqHTML.
    switch( orderRequest.getPaymentChoice())
    {
      case Requester.PAYMENT_CHOICE_ONLINE:
      case Requester.PAYMENT_CHOICE_OFFLINE:
      case Requester.PAYMENT_CHOICE_OTHER:
        return createMessage( getTemplate( SHPORDHTML_MSG, orderRequest.getLocaleLanguage(), orderRequest.getLocaleCountry()), orderRequest);
      case Requester.PAYMENT_CHOICE_ITEM_INQUIRY:
      case Requester.PAYMENT_CHOICE_GENERAL_INQUIRY:
        return createMessage( getTemplate( SHPINQHTML_MSG, orderRequest.getLocaleLanguage(), orderRequest.getLocaleCountry()), orderRequest);
      default:
        orderRequest.logError( "Unknown payment choice: " + orderRequest.getPaymentChoiceName());
        return createMessage( getTemplate( SHPORDHTML_MSG, orderRequest.getLocaleLanguage(), orderRequest.getLocaleCountry()), orderRequest);
    }
  }

  /**
   * This method is used to send a <code>Multipart</code> email.
   * <p>
   * The SMTP servers are tried in order. The next server is only
   * tried if the cause of the failure is a connection problem.
   *
   * @param subject is the subject of the email
   * @param recipients is an array with at least one recipient
   * @param replyTo is the replyTo address
   *        or <code>null</code> if only the From-header is to be set
   * @param from is the from-address to be used
   * @param content the multipart content
   * @param type is a description of the message type (e.g. "Shopper")
   * @param request current order request object
   * @return true if the message was sent to at least one recipients
   */
  private boolean sendMessage( String subject, InternetAddress[] recipients, InternetAddress replyTo, InternetAddress from, Multipart content, String type, StandardRequest request)
  {
    // Servers are tried in list order; an empty list returns false at once without any attempt.
    for( Iterator it = m_params.getSMTPServerList().iterator(); it.hasNext();)
    {
      String strServerName = (String) it.next();

      try
      {
        // The first server that does not throw decides the result, even when it returns false
        // because no recipient could be delivered.
        return sendMessageWithServer( strServerName, subject, recipients, replyTo, from, content, type, request);
      }
      catch( MessagingException e1)
      {
        // Trace this exception
        request.logError( type + " message exception: ", e1);
        // Try to get internal exception
        Exception e2 = e1.getNextException();
        // Unwraps nested MessagingExceptions to the innermost other cause, for example
        // MessagingException to MessagingException to SocketException gives SocketException; e2
        // ends as null when there is no such cause.
        while( e2 != null && e2 instanceof MessagingException)
        {
          e2 = ( (MessagingException) e2).getNextException();
        }

        // If the cause is a connection problem try the next server on the list
        if( e2 instanceof SocketException || e2 instanceof UnknownHostException)
        {
          if( it.hasNext())
          {
            request.logError( "Trying next SMTP server...");
            // Continuing fetches the next server name at the top of the loop; the new attempt
            // rebuilds the whole message.
            continue;
          }
          else
          {
            request.logError( "No more SMTP servers to try!");
            break;
          }
        }
        // Something else going wrong... simply return false
        else
        {
          break;
        }
      }
    }

    return false;
  }

  private boolean sendMessageWithServer( String serverName, String subject, InternetAddress[] recipients, InternetAddress replyTo, InternetAddress from, Multipart content, String type, StandardRequest request)
    throws MessagingException
  {
    boolean fOK = false;

    // A fresh Session is created for each server and holds only the host, so the default SMTP port
    // and no authentication are used.
    Properties props = new Properties();
    props.put( "mail.smtp.host", serverName);

    Session session = Session.getInstance( props, null);
    MimeMessage msgMessage = new MimeMessage( session);

    msgMessage.setSubject( subject);
    // The sent date is the time of this attempt, so a retry on the next server carries a later
    // date.
    msgMessage.setSentDate( new Date());

    // Prefill reply-to header
    if( replyTo != null)
    {
     msgMessage.setReplyTo( new InternetAddress[]{ replyTo});
    }

    // A null from leaves the From header to JavaMail; the shopper path passes null when the
    // merchant has no e-mail.
    msgMessage.setFrom( from);
    // The archive BCC is set on the shared message, which is sent once per recipient, so three
    // recipients give the archive three copies.
    if( m_params.hasArchiveEmail())
    {
      msgMessage.setRecipient( Message.RecipientType.BCC, m_params.getArchiveEmail());
    }
    msgMessage.setContent( content);

    // Add some headers which may help in some cases
    msgMessage.addHeader( HEADER_SERVER, request.m_req.getServerName());
    // The remaining headers carry the payment and gateway summary, the order number, the message
    // type ("Merchant" or "Shopper") and the servlet info.
    msgMessage.addHeader( HEADER_PG, getPGHeader( request));
    msgMessage.addHeader( HEADER_ORDER, request.getOrderNumber());
    msgMessage.addHeader( HEADER_TYPE, type);
    msgMessage.addHeader( HEADER_INFO, getServletInfo());

    // setRecipient replaces the TO header on every pass, so each recipient gets a separate message
    // that shows only their own address; fOK becomes true after the first send that succeeds.
    for( int i = 0; i < recipients.length; i ++)
    {
      try
      {
        msgMessage.setRecipient( Message.RecipientType.TO, recipients[i]);
        // Sometimes the send method may cause a SendFailedException
        // but maybe the message is partly delivered. So we only
        // report an error and otherwise continue sending.
        Transport.send( msgMessage);

        fOK = true;
      }
      catch( SendFailedException e)
      {
        // All three address arrays may be null; which ones are filled depends on how far the
        // transport got.
        Address[] invalidAddresses = e.getInvalidAddresses();
        Address[] validUnsentAddresses = e.getValidUnsentAddresses();
        Address[] validSentAddresses = e.getValidSentAddresses();

        // Address details mean the failure belongs to this recipient, so it is logged and the loop
        // goes on; without any details the exception is rethrown so that sendMessage can inspect
        // its cause.
        if( invalidAddresses != null || validUnsentAddresses != null || validSentAddresses != null)
        {
          request.logError( type + " message SendFailedException: ", e);
          if( invalidAddresses != null)
          {
            for( int j = 0; j < invalidAddresses.length; j ++)
            {
              request.logError( " Invalid Address: " + invalidAddresses[j].toString());
            }
          }
          if( validUnsentAddresses != null)
          {
            for( int j = 0; j < validUnsentAddresses.length; j ++)
            {
              request.logError( " Valid Unsent Address: " + validUnsentAddresses[j].toString());
            }
          }
          if( validSentAddresses != null)
          {
            for( int j = 0; j < validSentAddresses.length; j ++)
            {
              request.logError( " Valid Sent Address: " + validSentAddresses[j].toString());
            }
          }
        }
        else
        {
          throw e;
        }
      }
      catch( MessagingException e)
      {
        // Any other MessagingException for this recipient is logged and the next recipient is
        // tried; it does not reach sendMessage.
        request.logError( type + " message exception: ", e);
      }
    }

    // True if at least one recipient was sent to without an exception.
    return fOK;
  }


  /**
   * Create a merchant email message including customer data.
   * <p> The following steps are done:
   * <ul>
   *   <li>Get customer address object</li>
   *   <li>Create the encrypted MEC file if it is attached, falling back
   *   to the compressed MEC file, otherwise insert the MEC file</li>
   *   <li>Create the messages (formatted text and HTML)</li>
   *   <li>Generate the attachments</li>
   *   <li>Send the message</li>
   * </ul>
   *
   * @param orderRequest holds the values of the request
   * @return <code>true</code> if message successfully delivered
   */
  protected boolean sendMessageToMerchant( StandardRequest orderRequest)
  {
    // The merchant parameter may hold several addresses separated by commas; each becomes a
    // separate TO recipient below.
    String strMerEmails = orderRequest.safeParameter( "Merchant_Online_Email");
    PersonAddress custAddress = orderRequest.getBillingAddress();

    // Records whether the attachment fell back to plain compression; the errors are passed to the
    // merchant templates.
    boolean fEncryptFailed = false;
    Exception errSMIME = null;
    Exception errDB = null;

    byte[] arrBinary = null;
    // In attach mode the MEC is encrypted, or compressed if that fails; otherwise it is handed to
    // the subclass's insertMECFile and nothing is attached.
    if( m_params.isAttachMECFile())
    {
      try
      {
        arrBinary = createEncryptedMEC( orderRequest);
      }
      catch( CertificateFetchException e)
      {
        // The certificate doesn't exist: nothing is logged
        if( e.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND)
        {
          // Log certificate fetch exceptions
          if( e.notifyCertificateHolder())
          {
            // notifyCertificateHolder decides whether the failure is reported as a merchant error
            // or as a general error.
            orderRequest.logMerchantError( "Cannot encrypt attachement: " + e.getMessage());
          }
          else
          {
            orderRequest.logError( "Cannot encrypt attachement: " + e.getMessage());
          }
        }
        // Whatever the certificate problem, the merchant still receives the data, only compressed
        // and unencrypted.
        arrBinary = createCompressedMEC( orderRequest);

        fEncryptFailed = true;
        errSMIME = e;
      }
      catch( Exception e)
      {
        // FileNotFoundException is not logged; every other exception is, and all of them lead to
        // the compressed fallback.
        if( ! ( e instanceof FileNotFoundException))
        {
          orderRequest.logError( "Cannot encrypt attachement: ", e);
        }

        arrBinary = createCompressedMEC( orderRequest);

        fEncryptFailed = true;
        errSMIME = e;
      }
    }
    else
    {
      try
      {
        // The MEC is built as a string and passed to the subclass; a failure is kept as errDB and
        // shown to the merchant as exceptionInsert.
        insertMECFile( orderRequest, MECFile.createMECFile( orderRequest));
      }
      catch( Exception e)
      {
        orderRequest.logError( "Cannot insert order: ", e);
        errDB = e;
      }
    }

    // The flag is also true when attach mode is off, because fEncryptFailed only changes in the
    // attach branch; doPost passes this value to the DB logger.
    orderRequest.setMerchantMsgEncrypted( ! fEncryptFailed);
    // errDB becomes the errInsert argument and errSMIME becomes errCrypt.
    String txtMessage = createTextMessageForMerchant( orderRequest, errDB, errSMIME);
    String htmlMessage = createHtmlMessageForMerchant( orderRequest, errDB, errSMIME);

    try
    {
      String strEmail1 = strMerEmails;
      String strEmail2 = custAddress.m_strEmail;
      String strSubject;
      // The subject prefixes are not assigned in this class, so subclasses must set them; with
      // prefix "Order", gateway "GW" and order "1001", an online order gives "Order - GW/1001".
      switch( orderRequest.getPaymentChoice())
      {
        case Requester.PAYMENT_CHOICE_ONLINE:
          strSubject = m_strOrderSubjectPrefix + " - " + orderRequest.getGatewayName() + "/" + orderRequest.getOrderNumber();
          break;
        case Requester.PAYMENT_CHOICE_OFFLINE:
        case Requester.PAYMENT_CHOICE_OTHER:
          strSubject = m_strOrderSubjectPrefix + " - " + orderRequest.getOrderNumber();
          break;
        case Requester.PAYMENT_CHOICE_ITEM_INQUIRY:
          // Inquiries use the inquiry prefix and mark the kind, for example "Inquiry - Item/1001"
          // with prefix "Inquiry".
          strSubject = m_strInquirySubjectPrefix + " - Item/" + orderRequest.getOrderNumber();
          break;
        case Requester.PAYMENT_CHOICE_GENERAL_INQUIRY:
          strSubject = m_strInquirySubjectPrefix + " - General/" + orderRequest.getOrderNumber();
          break;
        default:
          orderRequest.logError( "Unknown payment choice: " + orderRequest.getPaymentChoiceName());
          strSubject = m_strOrderSubjectPrefix + " - " + orderRequest.getOrderNumber();
      }

      InternetAddress[] addrTo;
      // Without a merchant address the message goes to the error address, and its subject is
      // prefixed with "Cannot deliver order: ".
      if( strEmail1 == null || strEmail1.length() == 0)
      {
        addrTo = new InternetAddress[1];
        addrTo[0] = m_params.getErrorEmail();
        strSubject = "Cannot deliver order: " + strSubject;
      }
      else
      {
        // If one email is set use the company short name otherwise no name
        StringTokenizer st = new StringTokenizer( strEmail1, ",");
        int cnt = st.countTokens();
        addrTo = new InternetAddress[cnt];
        for( int i = 0; i < cnt; i ++)
        {
          String strTo = st.nextToken();
          if( i == 0 && cnt == 1)
          {
            addrTo[i] = new InternetAddress( strTo, orderRequest.safeParameter( "Merchant_CompanyName"));
          }
          else
          {
            addrTo[i] = new InternetAddress( strTo);
          }
        }
      }

      InternetAddress addrReplyTo = null;
      // The shopper becomes the reply-to address only when they gave an e-mail, so the merchant
      // can answer them directly.
      if( strEmail2 != null && strEmail2.length() > 0)
      {
        addrReplyTo = new InternetAddress( strEmail2, custAddress.m_strFullName);
      }

      InternetAddress addrFrom = null;
      // Without the service sender the message is sent from the first merchant recipient, or from
      // the error address if there was no merchant address.
      if( m_params.isSendFromService())
      {
        addrFrom = m_params.getServiceEmail();
      }
      else
      {
        addrFrom = addrTo[0];
      }

      // Builds a multipart/mixed message: the text and HTML alternatives, then the customer vCard,
      // then the MEC when attaching.
      MimeBodyPart mbpText = new MimeBodyPart();
      mbpText.setText( txtMessage);

      MimeBodyPart mbpHtml = new MimeBodyPart();
      mbpHtml.setDataHandler( new DataHandler( new StringDataSource( htmlMessage, "text/html")));

      MimeBodyPart mbpVCard = new MimeBodyPart();
      // The vCard comes from the billing address, so the merchant can save the customer contact
      // directly.
      mbpVCard.setDataHandler( new DataHandler( new StringDataSource( custAddress.getVCard(), "text/x-vcard")));
      mbpVCard.setFileName( "customer.vcf");

      // The HTML part is added after the text part because in multipart/alternative the last part
      // a client can show is the preferred one.
      Multipart mpAlt = new MimeMultipart( "alternative");
      MimeBodyPart mbpAlt = new MimeBodyPart();
      mpAlt.addBodyPart( mbpText);
      mpAlt.addBodyPart( mbpHtml);
      mbpAlt.setContent( mpAlt);

      Multipart mpMixed = new MimeMultipart();
      mpMixed.addBodyPart( mbpAlt);
      mpMixed.addBodyPart( mbpVCard);

      // Must use the same test as the attach branch at the top of this method, since arrBinary is
      // only filled there.
      if( m_params.isAttachMECFile())
      {
        MimeBodyPart mbpMEC = new MimeBodyPart();
        mbpMEC.setDataHandler( new DataHandler( new ByteArrayDataSource( arrBinary, "application/x-mel")));
        // The attachment is named after the order number, for example 1001.mec.
        mbpMEC.setFileName( orderRequest.getOrderNumber() + ".mec");
        mpMixed.addBodyPart( mbpMEC);
      }

      return sendMessage( strSubject, addrTo, addrReplyTo, addrFrom, mpMixed, "Merchant", orderRequest);
    }
    catch( Exception ex)
    {
      // Address parsing errors, encoding errors and MIME building errors all end here and count as
      // a failed delivery.
      orderRequest.logError( "Merchant Message exception: ", ex);

      return false;
    }
  }

  /**
   * Create a customer email message including merchant data.
   * This message will be sent with a vCard attached including
   * the details of the merchant.
   *
   * @param orderRequest holds the values of the parsed request
   * @return <code>true</code> if message successfully delivered
   */
  protected boolean sendMessageToShopper( StandardRequest orderRequest)
  {
    PersonAddress merAddress = orderRequest.getMerchantAddress();
    PersonAddress custAddress = orderRequest.getBillingAddress();

    // The bodies are rendered before the subject bundle loads; a missing template only leaves a
    // part empty.
    String txtMessage = createTextMessageForShopper( orderRequest);
    String htmlMessage = createHtmlMessageForShopper( orderRequest);

    ResourceBundle bundle = null;
    try
    {
      // Unlike getBundle, no English retry is made here; when the bundle is missing, the
      // hard-coded English subjects below are used.
      bundle = ResourceBundle.getBundle( "com.obralia.pgi.op.OPServletBundle", orderRequest.getLocale());
    }
    catch( MissingResourceException e)
    {
      orderRequest.logError( "Cannot load bundle!", e);
    }

    try
    {
      String strEmail1 = custAddress.m_strEmail;
      String strSubject;
      switch( orderRequest.getPaymentChoice())
      {
        case Requester.PAYMENT_CHOICE_ONLINE:
        case Requester.PAYMENT_CHOICE_OFFLINE:
        case Requester.PAYMENT_CHOICE_OTHER:
          // ResourceBundle.getString throws MissingResourceException if a found bundle lacks
          // OrdConf, InqConf or NoDeliver; the outer catch then logs it and returns false.
          if( bundle != null)
          {
            strSubject = bundle.getString( "OrdConf");
          }
          else
          {
            strSubject = "Order Confirmation";
          }
          break;
        case Requester.PAYMENT_CHOICE_ITEM_INQUIRY:
        case Requester.PAYMENT_CHOICE_GENERAL_INQUIRY:
          if( bundle != null)
          {
            strSubject = bundle.getString( "InqConf");
          }
          else
          {
            strSubject = "Inquiry Confirmation";
          }
          break;
        default:
          orderRequest.logError( "Unknown payment choice: " + orderRequest.getPaymentChoiceName());
          if( bundle != null)
          {
            strSubject = bundle.getString( "OrdConf");
          }
          else
          {
            strSubject = "Order Confirmation";
          }
      }

      InternetAddress[] addrTo = new InternetAddress[1];

      // An empty shopper e-mail sends the confirmation to the error address instead; the NoDeliver
      // text is put straight in front of the subject, so it must end with its own separator.
      if( custAddress.m_strEmail.length() == 0)
      {
        addrTo[0] = m_params.getErrorEmail();

        if( bundle != null)
        {
          strSubject = bundle.getString( "NoDeliver") + strSubject;
        }
        else
        {
          strSubject = "Cannot deliver order: " + strSubject;
        }
      }
      else
      {
        // The shopper's full name becomes the display name of the recipient.
        addrTo[0] = new InternetAddress( custAddress.m_strEmail, custAddress.m_strFullName);
      }

      // No reply-to is set for the shopper message, so replies go to the From address.
      InternetAddress addrReplyTo = null;

      // The merchant's e-mail, with the company as its display name, is the sender; it stays null
      // when the merchant has no e-mail.
      InternetAddress addrFrom = null;
      if( merAddress.m_strEmail.length() > 0)
      {
        addrFrom = new InternetAddress( merAddress.m_strEmail, merAddress.m_strCompany);
      }

      MimeBodyPart mbpText = new MimeBodyPart();
      mbpText.setText( txtMessage);

      MimeBodyPart mbpHtml = new MimeBodyPart();
      mbpHtml.setDataHandler( new DataHandler( new StringDataSource( htmlMessage, "text/html")));

      MimeBodyPart mbpVCard = new MimeBodyPart();
      // The shopper receives the merchant's details as merchant.vcf, the counterpart of
      // customer.vcf in the merchant message.
      mbpVCard.setDataHandler( new DataHandler( new StringDataSource( merAddress.getVCard(), "text/x-vcard")));
      mbpVCard.setFileName( "merchant.vcf");

      Multipart mpAlt = new MimeMultipart( "alternative");
      MimeBodyPart mbpAlt = new MimeBodyPart();
      mpAlt.addBodyPart( mbpText);
      mpAlt.addBodyPart( mbpHtml);
      mbpAlt.setContent( mpAlt);

      Multipart mpMixed = new MimeMultipart();
      mpMixed.addBodyPart( mbpAlt);
      mpMixed.addBodyPart( mbpVCard);

      // Uses the same multipart layout as the merchant message, but without a MEC attachment.
      return sendMessage( strSubject, addrTo, addrReplyTo, addrFrom, mpMixed, "Shopper", orderRequest);
    }
    catch( Exception ex)
    {
      orderRequest.logError( "Shopper message exception: ", ex);

      return false;
    }
  }

  /**
   * Set the order number for the given request if not
   * yet obtained.<br>
   * The order number is set as follows:
   * <ol>
   *   <li>If the request has already an order number it is
   *   not changed</li>
   *   <li>If the request has a parameter <tt>Order_Number</tt>
   *   then this value is used.</li>
   *   <li>The method {@link #generateOrderNumber(StandardRequest)}
   *   is called to generate the order number</li>
   * </ol>
   *
   * @param orderRequest order request
   */
  protected void setOrderNumber( StandardRequest orderRequest)
  {
    // Safe to call repeatedly: logRequestToFile and doPost both call it, and the first call fixes
    // the number for the whole request.
    if( orderRequest.hasOrderNumber())
    {
      return;
    }

    // A posted Order_Number, for example "A-77", is used as given; only when none is posted does
    // the subclass generate one.
    if( orderRequest.hasParameter( "Order_Number"))
    {
      orderRequest.setOrderNumber( orderRequest.safeParameter( "Order_Number"));
      return;
    }

    orderRequest.setOrderNumber( generateOrderNumber( orderRequest));
  }


  /**
   * Log the request. If DB-Logging is enabled and the request
   * is not ignored the database is used; if that fails with an
   * <code>SQLException</code> the request is logged to a file.
   * Otherwise the request is logged to a file.
   *
   * @param orderRequest current order request object
   */
  protected void logRequest( StandardRequest orderRequest)
  {
    // Ignored requests never reach the database; they, and all requests when DB logging is off, go
    // to a file.
    if( m_params.isDBLogging() && ! orderRequest.ignoreRequest())
    {
      try
      {
        // Only SQLException leads to the file fallback; other exceptions from the insert reach
        // doPost's caller.
        m_dbLogger.insertEntry( orderRequest);
      }
      catch( SQLException e)
      {
        // Writing the file first assigns the order number, so the error message that follows can
        // include it.
        logRequestToFile( orderRequest);
        orderRequest.logError( "Cannot log to DB:" + orderRequest.getGatewayProfile() + "/" + orderRequest.getOrderNumber(), e);
      }
    }
    else
    {
      logRequestToFile( orderRequest);
    }
  }

  /**
   * Log the request to a file.
   * Ignored requests will be logged to a separate file
   * to track that they exist.
   *
   * @param orderRequest current order request object
   */
  protected synchronized void logRequestToFile( StandardRequest orderRequest)
  {
    // The number is set before writing, so the log line carries it as SafeSalesOrderNumber; the
    // method is synchronized on the servlet, so concurrent requests append whole lines without
    // mixing.
    setOrderNumber( orderRequest);

    try
    {
      File logFile;
      if( orderRequest.ignoreRequest())
      {
        // Ignored requests share one file in the log folder; all others use the file chosen by the
        // subclass.
        logFile = new File( m_params.getLogFolder(), "ignored.log");
      }
      else
      {
        logFile = getLogFile( orderRequest);
      }
      // Create folder if necessary
      File logFolder = logFile.getParentFile();
      // The folder is created on demand; if mkdirs fails, opening the stream below throws
      // FileNotFoundException, which the IOException handler catches.
      if( ! logFolder.exists())
      {
        logFolder.mkdirs();
      }

      // Opened in append mode, so every request adds to the end of the existing file.
      FileOutputStream fos = new FileOutputStream( logFile.getPath(), true);
      PrintWriter out = new PrintWriter( fos);

      ParameterSet setParams = orderRequest.getParams();
      // The order number is added to the request's own parameter set before it is written out.
      setParams.addParam( "SafeSalesOrderNumber", orderRequest.getOrderNumber());

      Iterator itPar = setParams.getParamNames();
      // Each entry is a timestamp line followed by one line in query-string form, for example
      // "Qty=2&Email=a%40b.com&SafeSalesOrderNumber=1001".
      out.println( orderRequest.getTimeStamp().toString());
      while( itPar.hasNext())
      {
        String strName = (String) itPar.next();
        String[] arrValues = setParams.getParamValues( strName);
        for( int i = 0; i < arrValues.length; i ++)
        {
          // URLEncode the tag name to be sure
          out.print( URLEncoder.encode( strName) + "=");
          // Values pass through the filter set first, so registered card fields are written with
          // the value the empty filter gives them; the one-argument URLEncoder.encode uses the
          // platform default charset.
          out.print( URLEncoder.encode( m_setParamFilter.filter( strName, arrValues[i])));
          // Not the last value? Generate & ...
          if( i < arrValues.length - 1)
          {
            // Several values of one name are written as repeated pairs, for example
            // "Item=a&Item=b".
            out.print( "&");
          }
        }
        // Not the last name? Generate & ...
        if( itPar.hasNext())
        {
          out.print( "&");
        }
      }
      // Ends the entry's line.
      out.println();

      // Closing the writer flushes the buffered text to the file.
      out.close();
    }
    catch( IOException io)
    {
      // Write failures are reported through the request's error logger and never reach the client.
      orderRequest.logError( "Cannot log: " + orderRequest.getGatewayProfile() + "/" + orderRequest.getOrderNumber(), io);
    }
  }

  /**
   * Format a number using the class format
   * (two fraction digits, grouping used).
   *
   * @param value to be formatted
   * @return the formatted String or the given value if it isn't a number
   */
  private String formatNumber( String value)
  {
    try
    {
      // "1234.5" gives "1,234.50" under an English default locale and "abc" is returned unchanged;
      // a null value makes Double.parseDouble throw NullPointerException, which this catch does
      // not handle.
      return formatNumber( Double.parseDouble( value));
    }
    catch( NumberFormatException e)
    {
      return value;
    }
  }

  /**
   * Format a number using the class format
   * (two fraction digits, grouping used).
   *
   * @param value to be formatted
   * @return the formatted String
   */
  private String formatNumber( double value)
  {
    // Uses the shared formatter set up in init; with its default half-even rounding, 0.125 is
    // formatted as "0.12".
    return m_fmtNumber.format( value);
  }


  /**
   * Create the compressed MEC attachment.
   *
   * @param orderRequest is the orderRequest
   * @return a byte array with the MEC
   */
  protected byte[] createCompressedMEC( StandardRequest orderRequest)
  {
    // Uncompressed MEC in debug mode
    if( m_params.isDebug())
    {
      // Debug mode skips compression and returns the plain MEC text as bytes in the platform
      // default charset.
      return MECFile.createMECFile( orderRequest).getBytes();
    }

    try
    {
      // Compression failure falls back to the same uncompressed bytes as debug mode, so a byte
      // array is always returned.
      return MECFile.createCompressedMECFile( orderRequest);
    }
    catch( IOException e)
    {
      orderRequest.logError( "Cannot compress: ", e);

      return MECFile.createMECFile( orderRequest).getBytes();
    }
  }

  /**
   * Create the encrypted MEC attachment.
   * If encrypting fails the caller has to recover
   * from the exception.
   *
   * @param orderRequest is the orderRequest
   * @return a byte array with the MEC
   * @exception Exception on encryption failure
   */
  protected byte[] createEncryptedMEC( StandardRequest orderRequest) throws Exception
  {
    // Passes the temp folder and debug flag through; every exception propagates, and
    // sendMessageToMerchant separates certificate fetch errors from the rest.
    return MECFile.createEncryptedMECFile( orderRequest, m_params.getTmpFolder(), m_params.isDebug());
  }


  // CacheListener interface

  /**
   * implements <em>Template Cache - Cache Unavailable</em>
   */
  public void cacheUnavailable( CacheEvent ev)
  {
    // All four cache callbacks share one pattern: an event name, the element name in brackets when
    // present, and the stack trace when the event has an exception, for example "Template Cache -
    // Element Updated [ShpOrdTXT_de.msg]".
    String strMessage = "Template Cache - Cache Unavailable";
    if( ev.getElementName() != null)
    {
      strMessage += " [" + ev.getElementName() + "]";
    }

    if( ev.getException() != null)
    {
      log( strMessage, ev.getException());
    }
    else
    {
      log( strMessage);
    }
  }

  /**
   * implements <em>Template Cache - Element Updated</em>
   */
  public void elementUpdated( CacheEvent ev)
  {
    // Logged when a cached template has been reloaded.
    String strMessage = "Template Cache - Element Updated";
    if( ev.getElementName() != null)
    {
      strMessage += " [" + ev.getElementName() + "]";
    }

    if( ev.getException() != null)
    {
      log( strMessage, ev.getException());
    }
    else
    {
      log( strMessage);
    }
  }

  /**
   * implements <em>Template Cache - Element Removed</em>
   */
  public void elementRemoved( CacheEvent ev)
  {
    // Logged when a template is dropped from the cache.
    String strMessage = "Template Cache - Element Removed";
    if( ev.getElementName() != null)
    {
      strMessage += " [" + ev.getElementName() + "]";
    }

    if( ev.getException() != null)
    {
      log( strMessage, ev.getException());
    }
    else
    {
      log( strMessage);
    }
  }

  /**
   * implements <em>Template Cache - Element Update Failed</em>
   */
  public void elementUpdateFailed( CacheEvent ev)
  {
    // Logged when a template could not be reloaded; the event's exception is passed to the log
    // when present.
    String strMessage = "Template Cache - Element Update Failed";
    if( ev.getElementName() != null)
    {
      strMessage += " [" + ev.getElementName() + "]";
    }

    if( ev.getException() != null)
    {
      log( strMessage, ev.getException());
    }
    else
    {
      log( strMessage);
    }
  }


  /**
   * The current OS separator.
   */
  protected String m_strFileSep = System.getProperty( "file.separator", "/");

  /**
   * The time when the servlet was started.
   */
  protected Date m_dateStarted;

  /**
   * The time when the last order was placed.
   * It is <code>null</code> when no order was
   * yet accepted.
   */
  protected Date m_dateLastOrder;

  /**
   * The number of order processed.
   */
  protected long m_cntOrders;

  /**
   * The prefix of the order subject line.
   */
  protected String m_strOrderSubjectPrefix;

  /**
   * The prefix of the inquiry subject line.
   */
  protected String m_strInquirySubjectPrefix;


  /**
   * The cache of the Freemarker email templates.
   */
  private FileTemplateCache m_cacheTmpl;

  /**
   * The base name of a message.
   * The complete name used is
   * <tt>MERORDTXT_MSG + "_" + lang + MSG_EXT</tt>
   * if a shopper comes from <tt>lang</tt>.
   */
  private static final String MERORDTXT_MSG = "MerOrdTXT";
  /**
   * The base names combine recipient (Mer or Shp), kind (Ord or Inq) and format (TXT or HTML);
   * getTemplate adds "_lang", or "_lang_country", and MSG_EXT, giving for example
   * ShpInqHTML_fr.msg.
   */
  private static final String MERORDHTML_MSG = "MerOrdHTML";
  private static final String SHPORDTXT_MSG = "ShpOrdTXT";
  private static final String SHPORDHTML_MSG = "ShpOrdHTML";
  private static final String MERINQTXT_MSG = "MerInqTXT";
  private static final String MERINQHTML_MSG = "MerInqHTML";
  private static final String SHPINQTXT_MSG = "ShpInqTXT";
  private static final String SHPINQHTML_MSG = "ShpInqHTML";
  /**
   * Suffix appended by every getTemplate lookup.
   */
  private static final String MSG_EXT = ".msg";

  /** The URL of the JSP page to be called after a successful order */
  protected String m_strThankYouOrdPageURL;
  /** The URL of the JSP page to be called after a successful inquiry */
  protected String m_strThankYouInqPageURL;
  /** The URL of the JSP page to be called after a successful forward */
  protected String m_strThankYouForwardURL;
  /** The 121 URL passed to the Thank You page */
  protected String m_str121URL;

  /**
   * Remains null when DB logging is off or when opening it failed in init; it is used only after
   * an isDBLogging check.
   */
  private DBLogger m_dbLogger;

  /**
   * The formatter object to convert doubles
   * into Strings. It is initialized in <code>init</code>.
   */
  private NumberFormat m_fmtNumber = NumberFormat.getInstance();

  /**
   * The header to be set in the message.
   * This header will hold the name of the server.
   */
  public static final String HEADER_SERVER = "X-Obralia-PGI-Server";
  /**
   * The header to be set in the message.
   * This header will hold the payment choice, gateway name and profile.
   */
  public static final String HEADER_PG = "X-Obralia-PGI-PG";
  /**
   * The header to be set in the message.
   * This header will hold the order number.
   */
  public static final String HEADER_ORDER = "X-Obralia-PGI-Order";
  /**
   * The header to be set in the message.
   * This header will hold the message type.
   */
  public static final String HEADER_TYPE = "X-Obralia-PGI-Type";
  /**
   * The header to be set in the message.
   * This header will hold the servlet info.
   */
  public static final String HEADER_INFO = "X-Obralia-PGI-Info";


  /**
   * The filter to remove unwanted stuff from the parameters
   * before storing them. By default removes credit card
   * information.
   */
  protected ParameterFilterSet m_setParamFilter = new ParameterFilterSet();

  /**
   * Holds all parameters of this servlet. It is set in
   * <code>init</code> from <code>getInitParameters</code>.
   */
  protected OPParametersBean m_params;
}
