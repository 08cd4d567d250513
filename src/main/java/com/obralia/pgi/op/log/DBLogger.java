/*
 * Logs each request carried by a Requester as one database row through stored procedures called
 * over JDBC, then fills in how the request turned out. The constructor looks up a DataSource by
 * JNDI name, and each call takes its own connection from it. insertEntry binds 23 inputs taken
 * from the request's parameters, CGI values and headers, calls LogHit, and stores the generated ID
 * on the Requester. updateEntry does nothing unless the Requester already holds a log entry ID,
 * which insertEntry sets; it then calls UpdateHit with flags, processing time and the Requester's
 * log. Insert failures reach the caller as SQLException, while update failures are only logged on
 * the Requester.
 */
package com.obralia.pgi.op.log;

import com.obralia.pgi.op.Requester;
import com.obralia.pgi.op.crypto.PSNDecryptor;
import com.obralia.util.http.ParameterFilterSet;
import com.obralia.util.http.ParameterSet;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DBLogger {

		/**
		 * Set once in the constructor; every insert and update borrows a fresh connection from it.
		 */
		private DataSource m_ds;
	 /**
	  * The 24 placeholders match IDX_ORDER_NO through IDX_AUTO_ID: positions 1 to 23 are inputs
	  * and 24 is the output ID, so the constants must change together with the procedure's
	  * signature.
	  */
	 private static final String m_strCallInsert = "{call LogHit(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}" ;
	 private static final int IDX_ORDER_NO = 1 ;
	 private static final int IDX_ORDER_TYPE = 2 ;
	 private static final int IDX_TOTAL_AMOUNT = 3 ;
	 private static final int IDX_COMPANY_NAME = 4 ;
	 private static final int IDX_URL = 5 ;
	 private static final int IDX_EPSN = 6 ;
	 private static final int IDX_MPSN = 7 ;
	 private static final int IDX_DATE = 8 ;
	 private static final int IDX_TIME = 9 ;
	 private static final int IDX_TIME_STAMP = 10 ;
	 private static final int IDX_SHOPPER_IP = 11 ;
	 private static final int IDX_PARAMS = 12 ;
	 private static final int IDX_CGIS= 13 ;
	 private static final int IDX_HEADERS = 14 ;
	 private static final int IDX_TEST_MODE = 15 ;
	 private static final int IDX_CERTIFICATE = 16 ;
	 private static final int IDX_CURRENCY_CODE = 17 ;
	 private static final int IDX_GATEWAY = 18 ;
	 private static final int IDX_APPROVED = 19 ;
	 private static final int IDX_VERSION = 20 ;
	 private static final int IDX_COUNTRY_CODE = 21 ;
	 private static final int IDX_BROWSER = 22 ;
	 private static final int IDX_TRIAL = 23 ;
	 private static final int IDX_AUTO_ID = 24 ; // out parameter
	 /**
	  * Seven inputs with no output, matched by the IDX_UPD_ constants below.
	  */
	 private static final String m_strCallUpdate = "{call UpdateHit(?,?,?,?,?,?,?)}" ;
	 private static final int IDX_UPD_ID = 1 ;
	 private static final int IDX_UPD_ORDER_NO = 2 ;
	 private static final int IDX_UPD_MERCHANT_EMAIL_SENT = 3 ;
	 private static final int IDX_UPD_SHOPPER_EMAIL_SENT = 4 ;
	 private static final int IDX_UPD_MERCHANT_EMAIL_ENCRYPTED = 5 ;
	 private static final int IDX_UPD_PROCESSING_TIME = 6 ;
	 private static final int IDX_UPD_ERRORS = 7 ;

	 /**
	  * One decryptor shared by every insert made through this logger.
	  */
	 private PSNDecryptor m_decryptorPSN = new PSNDecryptor() ;
	 /**
	  * Applied only to the request parameters when they are turned into a query string; CGI values
	  * and headers are stored unfiltered.
	  */
	 private ParameterFilterSet m_setParamFilterSet ;

 /**
  * A failed JNDI lookup surfaces as NamingException, so no logger exists without a DataSource.
  */
 public DBLogger( String strJNDI, ParameterFilterSet setParamFilterSet )
 				throws NamingException {
		 InitialContext ctx = new InitialContext () ;
		 m_ds = ( DataSource ) ctx.lookup ( strJNDI ) ;
		 m_setParamFilterSet = setParamFilterSet ;
 }

 // insert
 public void insertEntry( Requester r ) throws SQLException{
  	 // The connection is opened and closed here, and the finally block closes it even when the
  	 // insert throws.
  	 Connection conConnection = null ;
	 try{
		conConnection = getConnection () ;
		insertEntry( r, conConnection ) ;
	 } finally{
		if ( conConnection != null ) conConnection.close() ;	
	 }
 }

 // insert
 public void insertEntry( Requester r, Connection conConnection ) throws SQLException{
	 CallableStatement csStatement = null ;
	 try{
          csStatement = conConnection.prepareCall(m_strCallInsert);
	      // Scale 0 makes the generated ID a whole number, read back after executeUpdate.
	      csStatement.registerOutParameter( IDX_AUTO_ID, java.sql.Types.NUMERIC, 0 );
		  String strVersion = null ;
		  ParameterSet setHeaders = r.getHeaders() ;
		  ParameterSet setCGIs = r.getCGIs() ;
		  // Order version
		  if ( r.hasNonNullParameter( "AppVersion") ) {
				  try{
					strVersion = URLDecoder.decode( r.safeParameter( "AppVersion" ) ) ;
                  } catch( Exception ex ) { 
                    /* ignore and use value */
                    strVersion = r.safeParameter( "AppVersion" ) ;
                  }
		  }
		  // order number
		  csStatement.setString( IDX_ORDER_NO, r.safeParameter ( "Order_Number" ) );
		  // order type
		  csStatement.setString( IDX_ORDER_TYPE, r.safeParameter( "Shopper_PaymentChoice" ) );
          // total amount
		  csStatement.setString( IDX_TOTAL_AMOUNT, null ); // temp
          try{
			if ( r.hasParameter( "Order_TotalPrice" ) ){
				// For example "12.50" binds 12.5, while "12,50" throws NumberFormatException,
				// which is logged, and the column stays null.
				double dAmount = Double.parseDouble( r.safeParameter( "Order_TotalPrice" ) ) ;
				csStatement.setDouble( IDX_TOTAL_AMOUNT, dAmount );
			}
          } catch ( NumberFormatException ex ){
            r.logError( "Total Amount cannot be parsed.", ex );
          }
		  // company
	  	  csStatement.setString( IDX_COMPANY_NAME, r.safeParameter( "Merchant_CompanyName" ) );
          // url
	  	  csStatement.setString( IDX_URL, r.safeParameter ( "Merchant_Home_URL" ) );
	  	  String strEPSNClear = null ;
	  	  String strMPSNClear = null ;
		  String strTrial = null ;
          // The PSN fields are decrypted only when the version begins with this prefix; in every
          // other case EPSN, MPSN and trial are bound as null.
          if ( strVersion != null && strVersion.startsWith( "ecBuilder Developer" ) ){
				  try{
					String strEPSN = r.safeParameter( "Merchant_EPSN" ) ;
					strEPSNClear =  m_decryptorPSN.decrypt( strEPSN ) ;
					// Trial is "Y" when the decrypted EPSN starts with "05" and "N" otherwise; if
					// decryption throws, trial stays null.
					if ( strEPSNClear.startsWith( "05" ) ) strTrial = "Y" ;
					else strTrial = "N" ;
				  } catch ( Exception ex ){
						r.logError( "Cannot decrypt EPSN.", ex );
				  }
				  // MPSN has its own try block, so a failed EPSN decryption does not stop the MPSN
				  // attempt.
				  try{
					String strMPSN = r.safeParameter ( "Merchant_MPSN" ) ;
					strMPSNClear = m_decryptorPSN.decrypt( strMPSN ) ;
				 } catch ( Exception ex ){
					r.logError( "Cannot decrypt MPSN.", ex );
				 }
		  }
          // epsn
	  	  csStatement.setString( IDX_EPSN, strEPSNClear ) ;
          // trial
	  	  csStatement.setString( IDX_TRIAL, strTrial ) ;
          // mpsn
	  	  csStatement.setString( IDX_MPSN, strMPSNClear ) ;
          // date
	  	  csStatement.setDate( IDX_DATE, new Date( r.getTimeStamp().getTime() ) ) ;
          // time
	  	  csStatement.setTime( IDX_TIME, new Time( r.getTimeStamp().getTime() )  );
          // time stamp
	  	  csStatement.setTimestamp( IDX_TIME_STAMP, new Timestamp( r.getTimeStamp().getTime() )  );
          // Shopper IP
	  	  csStatement.setString( IDX_SHOPPER_IP, ( setCGIs != null )? setCGIs.getParam( "REMOTE_ADDR" ) : null ) ;
          // parameters
	  	  csStatement.setString( IDX_PARAMS, r.getParams().toQueryString( m_setParamFilterSet ) );
          // cgi parameters
	  	  csStatement.setString( IDX_CGIS, ( setCGIs != null )? setCGIs.toQueryString() : null );
          // headers
	  	  csStatement.setString( IDX_HEADERS, ( setHeaders != null )? setHeaders.toQueryString() : null );
		  // Test mode -- Y/N
		  String strTestMode = r.safeParameter ( "Merchant_ProcessorTestMode" ) ;
          String strInd = null ;
		  // Only the first character is kept, upper-cased: "yes" becomes "Y" and "true" becomes
		  // "T"; a null or empty value binds null.
		  if ( strTestMode != null && strTestMode.length() != 0 ) strInd = strTestMode.substring( 0,1 ).toUpperCase() ;
          csStatement.setString( IDX_TEST_MODE, strInd ) ;
          // certificate - Y/N
	  	  strInd = r.safeParameter( "CertificateFilename" ) ;
		  // A missing parameter stays null, an empty one gives "N" and any non-empty name gives
		  // "Y".
		  if ( strInd != null ) strInd = ( strInd.length() > 0 )? "Y" : "N" ;
          csStatement.setString( IDX_CERTIFICATE, strInd ) ;
          // currency code
	  	  csStatement.setString( IDX_CURRENCY_CODE, r.safeParameter ( "Order_CurrencyCode" ) ) ;
          // gateway ID
	  	  csStatement.setString( IDX_GATEWAY, r.safeParameter ( "Merchant_ProcessorID" ) ) ;
          // approved -- Y/N
		  String strApproved = r.safeParameter ( "Transaction_Approved" );
		  strInd = null ;
		  // Same reduction as the test mode: the first character, upper-cased, or null when the
		  // value is missing or empty.
		  if ( strApproved != null && strApproved.length() != 0 ) strInd = strApproved.substring(0,1).toUpperCase() ;
          csStatement.setString( IDX_APPROVED, strInd ) ;
          // order version
	  	  csStatement.setString( IDX_VERSION, strVersion ) ;
          // country code
		  csStatement.setString( IDX_COUNTRY_CODE, r.safeParameter ( "Merchant_Postal_CountryCode" ) ) ;
          // browser
		  csStatement.setString( IDX_BROWSER, ( setHeaders != null )? setHeaders.getParam( "User-Agent" ) : null ) ;
          // insert record
		  int iUpdated = csStatement.executeUpdate();
		  // Exactly one row must be reported; any other count throws before the ID is read, so the
		  // Requester gets no log entry ID.
		  if ( iUpdated != 1 ) throw new SQLException( "Log entry not inserted: " + iUpdated ) ;
		  // The output parameter can be read only after the call has run.
		  BigDecimal decID = csStatement.getBigDecimal( IDX_AUTO_ID ) ;
		  r.setLogEntryID( decID ) ;
	} finally{
          if ( csStatement != null ) csStatement.close() ;
	}			 
 }

 public void updateEntry( Requester r, boolean bMerchantEmailSent, boolean bShopperEmailSent ,
						  boolean bMerchantEmailEncrypted, long lProcessingTime ){
		// Without an ID there is no row to update, so the call returns without touching the
		// database.
		if ( !r.hasLogEntryID() ) return  ;
		Connection conConnection = null ;
		CallableStatement csStatement = null ;
		try{
		    String strInd = null ;
			conConnection = getConnection() ;
		    csStatement = conConnection.prepareCall(m_strCallUpdate);
			csStatement.setBigDecimal( IDX_UPD_ID, r.getLogEntryID() ) ;
			csStatement.setString( IDX_UPD_ORDER_NO, r.getOrderNumber() ) ;
			strInd = ( bMerchantEmailSent )? "Y" : "N" ;
			csStatement.setString( IDX_UPD_MERCHANT_EMAIL_SENT,strInd  ) ;
			strInd = ( bShopperEmailSent )? "Y" : "N" ;
			csStatement.setString( IDX_UPD_SHOPPER_EMAIL_SENT,strInd  ) ;
			strInd = ( bMerchantEmailEncrypted )? "Y" : "N" ;
			csStatement.setString( IDX_UPD_MERCHANT_EMAIL_ENCRYPTED,strInd  ) ;
			// The processing time is narrowed to int by a plain cast before binding.
			csStatement.setInt( IDX_UPD_PROCESSING_TIME, (int)lProcessingTime ) ;
			String strData = r.getLog() ; 
			// An empty log is stored as SQL null rather than an empty string.
			if ( strData == null || strData.length() == 0 ) csStatement.setString( IDX_UPD_ERRORS , null ) ;
			else csStatement.setString( IDX_UPD_ERRORS , strData ) ;
			// execute
			int iUpdated = csStatement.executeUpdate() ;
			// A row count other than one is only logged on the Requester, not thrown.
			if ( iUpdated != 1 ) r.logError( "Log entry cannot be updated: " + iUpdated ) ;
		}catch( SQLException ex ){
			// SQL errors are logged and swallowed, so the caller never learns that the update
			// failed.
			r.logError( "Log entry cannot be updated!", ex ) ;
		}finally{
			// The statement is closed before its connection.
			try{
				if ( csStatement != null ) csStatement.close() ;
				if ( conConnection != null ) conConnection.close() ;
			}catch ( SQLException ex2 ) { 
				r.logError( "Cannot close connection after update!", ex2 ) ; 
			}
		}
 }

 /**
  * Each call returns a new connection from the DataSource, which the caller must close.
  */
 private Connection getConnection() throws SQLException{
		return m_ds.getConnection() ;
 }




}
