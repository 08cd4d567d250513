-- The log of the order processors' requests, for DBLogger (LoggingDataSource in the INI file):
-- LogHit writes one row per request and gives back its ID, UpdateHit completes the row when the
-- request is done. Load it into a database with: mariadb pgilog < src/main/sql/pgilog.sql

CREATE TABLE IF NOT EXISTS LogHits (
  ID                     BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  OrderNo                VARCHAR(64),
  OrderType              VARCHAR(32),
  TotalAmount            DECIMAL(15,2),
  CompanyName            VARCHAR(255),
  URL                    VARCHAR(255),
  EPSN                   VARCHAR(255),
  MPSN                   VARCHAR(255),
  HitDate                DATE,
  HitTime                TIME,
  HitTimeStamp           DATETIME(3),
  ShopperIP              VARCHAR(64),
  Params                 TEXT,
  CGIs                   TEXT,
  Headers                TEXT,
  TestMode               CHAR(1),
  Certificate            CHAR(1),
  CurrencyCode           VARCHAR(8),
  Gateway                VARCHAR(64),
  Approved               CHAR(1),
  Version                VARCHAR(255),
  CountryCode            VARCHAR(8),
  Browser                VARCHAR(255),
  Trial                  CHAR(1),
  MerchantEmailSent      CHAR(1),
  ShopperEmailSent       CHAR(1),
  MerchantEmailEncrypted CHAR(1),
  ProcessingTime         INT,
  Errors                 TEXT
);

DROP PROCEDURE IF EXISTS LogHit;
DROP PROCEDURE IF EXISTS UpdateHit;

DELIMITER //

-- The arguments in the order of DBLogger's IDX_ constants; the last gives the new row's ID.
CREATE PROCEDURE LogHit(
  IN p_OrderNo VARCHAR(64), IN p_OrderType VARCHAR(32), IN p_TotalAmount DECIMAL(15,2),
  IN p_CompanyName VARCHAR(255), IN p_URL VARCHAR(255), IN p_EPSN VARCHAR(255), IN p_MPSN VARCHAR(255),
  IN p_HitDate DATE, IN p_HitTime TIME, IN p_HitTimeStamp DATETIME(3), IN p_ShopperIP VARCHAR(64),
  IN p_Params TEXT, IN p_CGIs TEXT, IN p_Headers TEXT, IN p_TestMode CHAR(1), IN p_Certificate CHAR(1),
  IN p_CurrencyCode VARCHAR(8), IN p_Gateway VARCHAR(64), IN p_Approved CHAR(1), IN p_Version VARCHAR(255),
  IN p_CountryCode VARCHAR(8), IN p_Browser VARCHAR(255), IN p_Trial CHAR(1), OUT p_ID DECIMAL(18,0))
BEGIN
  INSERT INTO LogHits (OrderNo, OrderType, TotalAmount, CompanyName, URL, EPSN, MPSN, HitDate, HitTime,
    HitTimeStamp, ShopperIP, Params, CGIs, Headers, TestMode, Certificate, CurrencyCode, Gateway, Approved,
    Version, CountryCode, Browser, Trial)
  VALUES (p_OrderNo, p_OrderType, p_TotalAmount, p_CompanyName, p_URL, p_EPSN, p_MPSN, p_HitDate, p_HitTime,
    p_HitTimeStamp, p_ShopperIP, p_Params, p_CGIs, p_Headers, p_TestMode, p_Certificate, p_CurrencyCode,
    p_Gateway, p_Approved, p_Version, p_CountryCode, p_Browser, p_Trial);
  SET p_ID = LAST_INSERT_ID();
END //

CREATE PROCEDURE UpdateHit(
  IN p_ID DECIMAL(18,0), IN p_OrderNo VARCHAR(64), IN p_MerchantEmailSent CHAR(1),
  IN p_ShopperEmailSent CHAR(1), IN p_MerchantEmailEncrypted CHAR(1), IN p_ProcessingTime INT,
  IN p_Errors TEXT)
BEGIN
  UPDATE LogHits SET OrderNo = p_OrderNo, MerchantEmailSent = p_MerchantEmailSent,
    ShopperEmailSent = p_ShopperEmailSent, MerchantEmailEncrypted = p_MerchantEmailEncrypted,
    ProcessingTime = p_ProcessingTime, Errors = p_Errors
  WHERE ID = p_ID;
END //

DELIMITER ;
