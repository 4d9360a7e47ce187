package com.telrator.server.security;

import com.telrator.common.CompositeException;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.EncryptedString;
import com.telrator.common.security.KeyStoreWrapper;
import com.telrator.server.services.CompositeSSLSocketConnector;

import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

public class KeyStoreUtil
{
  private static final Logger logger = Logger.getLogger(KeyStoreUtil.class);

  private static final String JRE_STRONG_CIPHER_SUITES[] = new String[] {

  /* "Bad" cipher suites */
    "SSL_RSA_WITH_RC4_128_MD5", "SSL_RSA_WITH_RC4_128_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_RSA_WITH_DES_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA", "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", "SSL_RSA_WITH_NULL_MD5", "SSL_RSA_WITH_NULL_SHA", "SSL_DH_anon_WITH_RC4_128_MD5", "TLS_DH_anon_WITH_AES_128_CBC_SHA", "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", "SSL_DH_anon_WITH_DES_CBC_SHA", "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5", "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA",

  // Kerberos "bad" cipher suites.
  "TLS_KRB5_WITH_RC4_128_SHA", "TLS_KRB5_WITH_RC4_128_MD5", "TLS_KRB5_WITH_3DES_EDE_CBC_SHA", "TLS_KRB5_WITH_3DES_EDE_CBC_MD5", "TLS_KRB5_WITH_DES_CBC_SHA", "TLS_KRB5_WITH_DES_CBC_MD5", "TLS_KRB5_EXPORT_WITH_RC4_40_SHA", "TLS_KRB5_EXPORT_WITH_RC4_40_MD5", "TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA", "TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5"
  };

  private static final String JRE_WEAK_CIPHER_SUITES[] = new String[] {

  /* Weak cipher suites */
    "SSL_RSA_WITH_DES_CBC_SHA", "SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA"
  };
  private static final int WEAK_ENCRYPTION_KEY_LENGTH = 512;
  private static boolean strongLicenseInstalled = false;

  /**
   * Checks a WEAK keystore for keys. If any key larger than 512 bits is found
   * an exception is thrown.
   *
   * A weak keystore can only contain keys 512 bits or LESS.
   *
   * @param keyStore
   *          keystore to check.
   * @param ksPassword
   * @param ksFile
   *          optional file location where the keystore resides.
   * @throws CompositeSecurityException
   *           unknown error
   * @throws CompositeSecurityException
   *           thrown when the key is larger than 512 bits.
   */
  private static void doWeakEncryptionKeyCheck(final KeyStore keyStore, final String ksPassword, final File ksFile) throws CompositeSecurityException
  {
    try {
      for (final com.telrator.common.security.KeyStoreUtil.KeyInformation info : com.telrator.common.security.KeyStoreUtil.getKeys(keyStore, ksPassword)) {
        if (info.keySize > WEAK_ENCRYPTION_KEY_LENGTH) {
          throw new IllegalStateException("Key alias \"" + info.alias + "\" with key size \"" + info.keySize + "\" (bits) has an invalid key length.");
        }
      }
    } catch (final IllegalStateException ise) {
      throw new CompositeSecurityException(1900707, new Object[] { "Cannot have keys with a size larger than " + WEAK_ENCRYPTION_KEY_LENGTH + " bits in keystore file" + (ksFile != null ? " \"" + ksFile.getPath() + "\"." : ".") }, ise);
    } catch (final Exception e) {
      throw new CompositeSecurityException(1900708, new Object[] {}, e);
    }
  }

  /**
   * Configures the server keystore specified in system properties:
   *
   * javax.net.ssl.trustStore javax.net.ssl.keyStore javax.net.ssl.keyStorePassword javax.net.ssl.trustStorePassword
   *
   * @param appsDir
   *          The apps/ directory
   * @param confDir
   *          The conf/ directory
   */
  public static void configureKeystoreWithSystemProperties(final String appsDir, final String confDir)
  {
    final File keyStoreFile = new File(NewConfig.getString("/server/communications/keystoreLocation"));

    final File trustStoreFile = new File(NewConfig.getString("/server/communications/truststoreLocation"));

    EncryptedString keyStorePassword = null;
    EncryptedString trustStorePassword = null;

    /* Determine if the strong keystore and truststore files are present. */
    final File keyStoreFileStrong = new File(NewConfig.getString("/server/communications/strongKeystoreLocation"));

    final File trustStoreFileStrong = new File(NewConfig.getString("/server/communications/strongTruststoreLocation"));

    if ((keyStoreFileStrong.exists()) && (trustStoreFileStrong.exists())) {
      System.setProperty("javax.net.ssl.keyStore", keyStoreFileStrong.getPath());
      System.setProperty("javax.net.ssl.trustStore", trustStoreFileStrong.getPath());
      System.setProperty("javax.net.ssl.keyStoreType", NewConfig.getString("/server/communications/strongKeystoreType"));
      System.setProperty("javax.net.ssl.trustStoreType", NewConfig.getString("/server/communications/strongTruststoreType"));

      keyStorePassword = NewConfig.getPasswordString("/server/communications/strongKeystorePassword");
      trustStorePassword = NewConfig.getPasswordString("/server/communications/strongTruststorePassword");
    } else {

      System.setProperty("javax.net.ssl.keyStore", keyStoreFile.getPath());
      System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getPath());
      System.setProperty("javax.net.ssl.keyStoreType", NewConfig.getString("/server/communications/keystoreType"));
      System.setProperty("javax.net.ssl.trustStoreType", NewConfig.getString("/server/communications/truststoreType"));

      keyStorePassword = NewConfig.getPasswordString("/server/communications/keystorePassword");
      trustStorePassword = NewConfig.getPasswordString("/server/communications/truststorePassword");
    }

    System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword.getClearText());
    System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword.getClearText());
  }

  /**
   * Configures the Jetty server keystore.
   *
   * @param connector
   *          The SslSocketConnector for the Jetty server
   *
   */
  public static void configureKeystore(final CompositeSSLSocketConnector connector) throws Exception
  {
    KeyStore keyStore = null;
    EncryptedString keyStorePassword = null;
    boolean loadStrongKeystore = strongLicenseInstalled;

    /*
     * Initially try to load the strong keystore and fall back to the weak in case of an exception.
     */
    if (strongLicenseInstalled) {
      try {
        keyStore = filterKeystoreByAlias(loadStrongKeyStore(), NewConfig.getString("/server/communications/strongKeystoreKeyAlias"));

        keyStorePassword = NewConfig.getPasswordString("/server/communications/strongKeystorePassword");

        connector.setKeystore(NewConfig.getString("/server/communications/strongKeystoreLocation"));
        connector.setKeystoreType(NewConfig.getString("/server/communications/strongKeystoreType"));
        connector.setPassword(keyStorePassword.getClearText());
        connector.setKeyPassword(keyStorePassword.getClearText());
      } catch (final Exception e) {
        final String msg = "Unable to load strong keystore file.\nReason: ";
        logger.log(msg + e.getMessage());
        /* fall back to load the weak keystore */
        keyStore = filterKeystoreByAlias(loadWeakKeyStore(), NewConfig.getString("/server/communications/keystoreKeyAlias"));

        keyStorePassword = NewConfig.getPasswordString("/server/communications/keystorePassword");;

        connector.setKeystore(NewConfig.getString("/server/communications/keystoreLocation"));
        connector.setKeystoreType(NewConfig.getString("/server/communications/keystoreType"));
        connector.setPassword(keyStorePassword.getClearText());
        connector.setKeyPassword(keyStorePassword.getClearText());
        loadStrongKeystore = false;
      }
    } else {

      keyStore = filterKeystoreByAlias(loadWeakKeyStore(), NewConfig.getString("/server/communications/keystoreKeyAlias"));

      keyStorePassword = NewConfig.getPasswordString("/server/communications/keystorePassword");;

      connector.setKeystore(NewConfig.getString("/server/communications/keystoreLocation"));
      connector.setKeystoreType(NewConfig.getString("/server/communications/keystoreType"));
      connector.setPassword(keyStorePassword.getClearText());
      connector.setKeyPassword(keyStorePassword.getClearText());
    }

    logger.info("Successfully loaded " + (loadStrongKeystore ? "strong" : "weak") + " keystore from file: " + connector.getKeystore());
    if (logger.isDebug()) {
      logger.debug("");
      logger.debug("configureKeyStore(Connector, boolean)");
      logger.debug(com.telrator.common.security.KeyStoreUtil.printKeyStore(keyStore, keyStorePassword.getClearText()));
    }
  }

  public static KeyStore filterKeystoreByAlias(final KeyStore keystore, final String filterAlias) throws KeyStoreException
  {
    if ((filterAlias != null) && (filterAlias.length() > 0)) {
      final Enumeration<String> e = Collections.enumeration(Collections.list(keystore.aliases()));
      while (e.hasMoreElements()) {
        final String alias = e.nextElement();
        if (!filterAlias.equals(alias)) {
          keystore.deleteEntry(alias);
        }
      }
    }
    return keystore;
  }

  /**
   * Configures the Jetty server trust store.
   *
   * @param connector
   *          The SslSocketConnector for the Jetty server
   */
  public static void configureTrustStore(final CompositeSSLSocketConnector connector) throws Exception
  {
    KeyStore trustStore = null;
    EncryptedString encryptedPassword = null;
    boolean loadStrongTruststore = strongLicenseInstalled;
    if (strongLicenseInstalled) {
      try {
        trustStore = loadStrongTrustStore();
        encryptedPassword = NewConfig.getPasswordString("/server/communications/strongTruststorePassword");;
        connector.setTruststore(NewConfig.getString("/server/communications/strongTruststoreLocation"));
        connector.setTruststoreType(NewConfig.getString("/server/communications/strongTruststoreType"));
        connector.setTrustPassword(encryptedPassword.getClearText());
      } catch (final Exception e) {
        final String msg = "Unable to load strong truststore file.\nReason: ";
        logger.log(msg + e.getMessage());

        /* fall back to load the weak truststore */
        trustStore = loadWeakTrustStore();
        encryptedPassword = NewConfig.getPasswordString("/server/communications/truststorePassword");;
        connector.setTruststore(NewConfig.getString("/server/communications/truststoreLocation"));
        connector.setTruststoreType(NewConfig.getString("/server/communications/truststoreType"));
        connector.setTrustPassword(encryptedPassword.getClearText());
        loadStrongTruststore = false;
      }
    } else {

      trustStore = loadWeakTrustStore();

      encryptedPassword = NewConfig.getPasswordString("/server/communications/truststorePassword");;
      connector.setTruststore(NewConfig.getString("/server/communications/truststoreLocation"));
      connector.setTruststoreType(NewConfig.getString("/server/communications/truststoreType"));
      connector.setTrustPassword(encryptedPassword.getClearText());
    }

    logger.info("Successfully loaded " + (loadStrongTruststore ? "strong" : "weak") + " truststore from file: " + connector.getTruststore());
    if (logger.isDebug()) {
      logger.debug("");
      logger.debug("configureTrustStore(Connector, boolean)");
      logger.debug(com.telrator.common.security.KeyStoreUtil.printTrustStore(trustStore));
    }
  }

  /**
   * Load the server keystores
   *
   * @param strongLicenseInstalled
   *          boolean to indicate if the server encryption level is load strong.
   * @return the loaded keystore
   * @throws Exception
   */
  public static KeyStore loadKeyStore(final boolean strongLicenseInstalled) throws Exception
  {
    if (strongLicenseInstalled) {
      return loadStrongKeyStore();
    } else {
      return loadWeakKeyStore();
    }
  }

  /**
   * load the strong keystore.
   *
   * @return the loaded keystore
   * @throws Exception
   */
  public static KeyStore loadStrongKeyStore() throws Exception
  {
    final String keyStoreAlias = NewConfig.getString("/server/communications/strongKeystoreKeyAlias");
    final String keyStoreLoc = NewConfig.getString("/server/communications/strongKeystoreLocation");
    final String keyStoreType = NewConfig.getString("/server/communications/strongKeystoreType");
    final EncryptedString keyStorePassword = NewConfig.getPasswordString("/server/communications/strongKeystorePassword");

    if ((keyStoreAlias != null) && !"".equals(keyStoreAlias)) {
      if ((keyStoreLoc != null) && !"".equals(keyStoreLoc)) {
        if ((keyStoreType != null) && !"".equals(keyStoreType)) {
          if (keyStorePassword == null) {
            throw new IllegalStateException("Config value for the strong encryption keystore password is not set.");
          }
          // if we get here then we should have a good arg list.
          final KeyStore keyStore = loadKeyStore(new File(keyStoreLoc), keyStoreType, keyStorePassword.getClearText(), false);

          if (com.telrator.common.security.KeyStoreUtil.isAliasInKeyStore(keyStore, keyStorePassword.getClearText(), keyStoreAlias)) {
            return keyStore;
          } else {
            throw new IllegalStateException("Key alias \"" + keyStoreAlias + "\" not found in keystore \"" + keyStoreLoc + "\". Please review your server keystore key alias configuration.");
          }
        } else {
          throw new IllegalStateException("Config value for the strong encryption keystore type is not set.");
        }
      } else {
        throw new IllegalStateException("Config value for the strong encryption keystore location is not set.");
      }
    } else {
      throw new IllegalStateException("Config value for the keystore alias is not set.");
    }
  }

  /**
   * Loads the strong truststore.
   *
   * @return the loaded keystore
   * @throws CompositeSecurityException
   */
  public static KeyStore loadStrongTrustStore() throws CompositeSecurityException
  {
    final String trustStoreLoc = NewConfig.getString("/server/communications/strongTruststoreLocation");
    final String trustStoreType = NewConfig.getString("/server/communications/strongTruststoreType");
    final EncryptedString encryptedPassword = NewConfig.getPasswordString("/server/communications/strongTruststorePassword");

    if ((trustStoreLoc == null) || "".equals(trustStoreLoc)) {
      throw new IllegalStateException("Config value for the strong encryption truststore location is not set.");
    } else if ((trustStoreType == null) || "".equals(trustStoreType)) {
      throw new IllegalStateException("Config value for the strong encryption truststore type is not set.");
    } else if (encryptedPassword == null) {
      throw new IllegalStateException("Config value for the strong encryption truststore password is not set.");
    }
    return loadKeyStore(new File(trustStoreLoc), trustStoreType, encryptedPassword.getClearText(), false);
  }

  /**
   * Load the data sources keystore
   *
   * @return the loaded keystore
   * @throws Exception
   */
  public static KeyStoreWrapper loadDataSourceKeyStore() throws Exception
  {
    return loadDataSourceKeyStore(null);
  }

  /**
   * Loads the data sources keystore
   *
   * @param subject
   * @return the loaded keystore
   * @throws Exception
   */
  public static KeyStoreWrapper loadDataSourceKeyStore(final Subject subject) throws Exception
  {
    final String keyStoreLoc = NewConfig.getString(strongLicenseInstalled ? "/sources/communications/strongKeystoreLocation" : "/sources/communications/keystoreLocation");
    final String keyStoreType = NewConfig.getString(strongLicenseInstalled ? "/sources/communications/strongKeystoreType" : "/sources/communications/keystoreType");
    final EncryptedString encryptedPassword = NewConfig.getPasswordString(strongLicenseInstalled ? "/sources/communications/strongKeystorePassword" : "/sources/communications/keystorePassword");

    if ((keyStoreLoc == null) || "".equals(keyStoreLoc)) {
      throw new IllegalStateException("Config value for the " + (strongLicenseInstalled ? "strong" : "weak") + " data source truststore location is not set.");
    } else if ((keyStoreType == null) || "".equals(keyStoreType)) {
      throw new IllegalStateException("Config value for the " + (strongLicenseInstalled ? "strong" : "weak") + " data source truststore type is not set.");
    } else if (encryptedPassword == null) {
      throw new IllegalStateException("Config value for the " + (strongLicenseInstalled ? "strong" : "weak") + " data source truststore password is not set.");
    }

    final KeyStore ks = loadKeyStore(new File(keyStoreLoc), keyStoreType, encryptedPassword.getClearText(), !strongLicenseInstalled);
    final KeyStoreWrapper ksw = new KeyStoreWrapper(ks, keyStoreType, encryptedPassword);
    if (subject != null) {
      com.telrator.common.security.KeyStoreUtil.augmentKeystoreCerts(ksw, subject);
    }
    return ksw;
  }

  /**
   * Load the data source truststore
   *
   * @return the loaded truststore
   * @throws Exception
   */
  public static KeyStoreWrapper loadDataSourceTrustStore() throws Exception
  {
    return loadDataSourceTrustStore(null);
  }

  /**
   * Loads the data sources truststore
   *
   * @param subject
   * @return the loaded truststore
   * @throws Exception
   */
  public static KeyStoreWrapper loadDataSourceTrustStore(final Subject subject) throws Exception
  {
    final String trustStoreLoc = NewConfig.getString(strongLicenseInstalled ? "/sources/communications/strongTruststoreLocation" : "/sources/communications/truststoreLocation");
    final String trustStoreType = NewConfig.getString(strongLicenseInstalled ? "/sources/communications/strongTruststoreType" : "/sources/communications/truststoreType");
    final EncryptedString encryptedPassword = NewConfig.getPasswordString(strongLicenseInstalled ? "/sources/communications/strongTruststorePassword" : "/sources/communications/truststorePassword");

    if ((trustStoreLoc == null) || "".equals(trustStoreLoc)) {
      throw new IllegalStateException("Config value for the " + (strongLicenseInstalled ? "strong" : "weak") + " data source truststore location is not set.");
    } else if ((trustStoreType == null) || "".equals(trustStoreType)) {
      throw new IllegalStateException("Config value for the " + (strongLicenseInstalled ? "strong" : "weak") + " data source truststore type is not set.");
    } else if (encryptedPassword == null) {
      throw new IllegalStateException("Config value for the " + (strongLicenseInstalled ? "strong" : "weak") + " data source truststore password is not set.");
    }

    final KeyStore ts = loadKeyStore(new File(trustStoreLoc), trustStoreType, encryptedPassword.getClearText(), !strongLicenseInstalled);
    //augment the truststore for a given subject
    if (subject != null) {
      com.telrator.common.security.KeyStoreUtil.augmentTruststoreCerts(ts, subject);
    }
    return new KeyStoreWrapper(ts, trustStoreType, encryptedPassword);
  }

  /**
   * Loads the server keystore
   * 
   * @return
   *         the loaded keystore with in a map where key "data" is the the keystore bytes, and "type" is the keystore type, and "password" is the keystore password.
   *         example:
   *         <p>
   *         KeyStore values in the map returned: <br>
   *         ksMap.put("data", <bytes/><br>
   *         ksMap.put("type", keystore type); // ie. JKS, PKCS12<br>
   *         ksMap.put("password", <yourKeystorePassword/>);
   * @throws CompositeException
   */
  @SuppressWarnings({ "unchecked" })
  public static Map getServerKeyStoreMap() throws CompositeException
  {
    final Map ksMap = new HashMap();
    final String keyStoreLoc = NewConfig.getString(strongLicenseInstalled ? "/server/communications/strongKeystoreLocation" : "/server/communications/keystoreLocation");
    final String keyStoreType = NewConfig.getString(strongLicenseInstalled ? "/server/communications/strongKeystoreType" : "/server/communications/keystoreType");
    final EncryptedString keyPasswordE = NewConfig.getPasswordString(strongLicenseInstalled ? "/server/communications/strongKeystorePassword" : "/server/communications/keystorePassword");

    if ((keyStoreLoc == null) || "".equals(keyStoreLoc)) {
      throw new IllegalStateException("Config value for the " + (strongLicenseInstalled ? "strong" : "weak") + " data source truststore location is not set.");
    } else if ((keyStoreType == null) || "".equals(keyStoreType)) {
      throw new IllegalStateException("Config value for the " + (strongLicenseInstalled ? "strong" : "weak") + " data source truststore type is not set.");
    } else if (keyPasswordE == null) {
      throw new IllegalStateException("Config value for the " + (strongLicenseInstalled ? "strong" : "weak") + " data source truststore password is not set.");
    }

    /* load up the keystore bytes */
    ksMap.put("data", com.telrator.common.security.KeyStoreUtil.loadKeyStoreBytes(new File(keyStoreLoc), keyStoreType, keyPasswordE.getClearText()));
    ksMap.put("type", keyStoreType);
    ksMap.put("password", keyPasswordE.getEncrypted());
    return ksMap;
  }

  /**
   * Load the server truststore
   *
   * @param strongLicenseInstalled
   *          boolean to indicate that the server encryption level is loading strong. True = strong. False = weak
   * @return the loaded truststore
   * @throws Exception
   */
  public static KeyStore loadTrustStore(final boolean strongLicenseInstalled) throws Exception
  {
    if (strongLicenseInstalled) {
      return loadStrongTrustStore();
    } else {
      return loadWeakTrustStore();
    }
  }

  /**
   * Loads the weak keystore
   *
   * @return the loaded keystore
   * @throws Exception
   *           if Config values are not set.
   */
  public static KeyStore loadWeakKeyStore() throws Exception
  {
    final String keyStoreAlias = NewConfig.getString("/server/communications/keystoreKeyAlias");
    final String keyStoreLoc = NewConfig.getString("/server/communications/keystoreLocation");
    final String keyStoreType = NewConfig.getString("/server/communications/keystoreType");
    final EncryptedString keyStorePassword = NewConfig.getPasswordString("/server/communications/keystorePassword");;

    if ((keyStoreAlias != null) && !"".equals(keyStoreAlias)) {
      if ((keyStoreLoc != null) && !"".equals(keyStoreLoc)) {
        if ((keyStoreType != null) && !"".equals(keyStoreType)) {
          if (keyStorePassword == null) {
            throw new IllegalStateException("Config value for the weak encryption keystore password is not set.");
          }
          // if we get here then we should have a good arg list.
          // send the fourth argument as "true", that way it will enforce the weak keystore check.
          final KeyStore keyStore = loadKeyStore(new File(keyStoreLoc), keyStoreType, keyStorePassword.getClearText(), true);

          if (com.telrator.common.security.KeyStoreUtil.isAliasInKeyStore(keyStore, keyStorePassword.getClearText(), keyStoreAlias)) {
            return keyStore;
          } else {
            throw new IllegalStateException("Key alias \"" + keyStoreAlias + "\" not found in keystore \"" + keyStoreLoc + "\". Please review your server keystore key alias configuration.");
          }
        } else {
          throw new IllegalStateException("Config value for the weak encryption keystore type is not set.");
        }
      } else {
        throw new IllegalStateException("Config value for the weak encryption keystore location is not set.");
      }
    } else {
      throw new IllegalStateException("Config value for the keystore alias is not set.");
    }
  }

  /**
   * Loads the weak truststore
   *
   * @return the loaded truststore
   * @throws CompositeSecurityException
   */
  public static KeyStore loadWeakTrustStore() throws CompositeSecurityException
  {
    final String trustStoreLoc = NewConfig.getString("/server/communications/truststoreLocation");
    final String trustStoreType = NewConfig.getString("/server/communications/truststoreType");
    final EncryptedString encryptedPassword = NewConfig.getPasswordString("/server/communications/truststorePassword");;

    if ((trustStoreLoc == null) || "".equals(trustStoreLoc)) {
      throw new IllegalStateException("Config value for the weak encryption truststore location is not set.");
    } else if ((trustStoreType == null) || "".equals(trustStoreType)) {
      throw new IllegalStateException("Config value for the weak encryption truststore type is not set.");

    } else {
      String password = null;
      if (encryptedPassword == null) {
        throw new IllegalStateException("Config value for the weak encryption truststore password is not set.");
      } else if (!"".equals(encryptedPassword.getClearText())) {
        password = encryptedPassword.getClearText();
      }

      return loadKeyStore(new File(trustStoreLoc), trustStoreType, password, false);
    }
  }

  public static boolean isKeystoreStrong(final KeyStore ks, final String ksPassword) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
  {
    for (final com.telrator.common.security.KeyStoreUtil.KeyInformation info : com.telrator.common.security.KeyStoreUtil.getKeys(ks, ksPassword)) {
      if ((info.keySize == 0) || (info.keySize > WEAK_ENCRYPTION_KEY_LENGTH)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Constructs a new keystore with the appropriate values set.
   *
   * @param ksBytes
   *          - bytes that contain the keystore.
   * @param ksType
   *          - type of the keystore (JKS, PKCS12)
   * @param ksPassword
   *          - keystore password
   * @param enforceWeakEncryptionKeyCheck
   *          - True: Will check for keys larger than 512 bits. If such a key is found it will throw a CompositeSecurityException. False: Will NOT check the key sizes.
   * @throws CompositeSecurityException
   *           Thrown on error reading from the bytes, or when the weak key check fails.
   * @return - New keystore object.
   */
  public static KeyStore loadKeyStore(final byte[] ksBytes, final String ksType, final String ksPassword, final boolean enforceWeakEncryptionKeyCheck) throws CompositeSecurityException
  {
    if (logger.isDebug()) {
      logger.debug("Loading keystore file from byte stream.");
    }
    final KeyStore keyStore = com.telrator.common.security.KeyStoreUtil.loadKeyStore(ksBytes, ksType, ksPassword);
    if (enforceWeakEncryptionKeyCheck) {
      doWeakEncryptionKeyCheck(keyStore, ksPassword, null);
    }
    return keyStore;
  }

  /**
   * Constructs a new keystore with the appropriate values set.
   *
   * @param theFile
   *          - file that contains the keystore.
   * @param theKeystoreType
   *          - type of the keystore (JKS, PKCS12)
   * @param theKeystorePassword
   *          - keystore password
   * @param enforceWeakEncryptionKeyCheck
   *          - True: Will check for keys larger than 512 bits. If such a key is found it will throw a CompositeSecurityException. False: Will NOT check the key sizes.
   * @throws CompositeSecurityException
   *           Thrown on error reading from the file, or when the weak key check fails.
   * @return - New keystore object.
   */
  public static KeyStore loadKeyStore(final File theFile, final String theKeystoreType, final String theKeystorePassword, final boolean enforceWeakEncryptionKeyCheck) throws CompositeSecurityException
  {
    if (logger.isDebug()) {
      logger.debug("Loading keystore \"" + theFile + "\".");
    }
    final KeyStore keyStore = com.telrator.common.security.KeyStoreUtil.loadKeyStore(theFile, theKeystoreType, theKeystorePassword);
    if (enforceWeakEncryptionKeyCheck) {
      doWeakEncryptionKeyCheck(keyStore, theKeystorePassword, theFile);
    }
    return keyStore;
  }

  /**
   * @return list of strong java cipher suites.
   */
  public static String[] getDisabledCipherSuites(final boolean weakEncryptionKeyCheck)
  {
    if (weakEncryptionKeyCheck) {
      return JRE_STRONG_CIPHER_SUITES;
    } else {
      return new String[] {};
    }
  }

  /**
   * @return list of weak java cipher suites.
   */
  public static String[] getEnabledCipherSuites(final boolean weakEncryptionKeyCheck)
  {
    if (weakEncryptionKeyCheck) {
      return JRE_WEAK_CIPHER_SUITES;
    } else {
      return new String[] {};
    }
  }

  /**
   * Inform the keystore util that the strong license is installed.
   *
   * @param strongLicenseInstalled
   */
  public static void setStrongLicenseInstalled(final boolean strongLicenseInstalled)
  {
    com.telrator.server.security.KeyStoreUtil.strongLicenseInstalled = strongLicenseInstalled;
    /**
     * Keep the common security library's encryption mode in sync so its routines make the
     * correct encryption context choices.
     */
    com.telrator.common.security.KeyStoreUtil.setUseStrongEncryptionMode(new Boolean(strongLicenseInstalled));
  }

  public static boolean isStrongLicenseInstalled()
  {
    return strongLicenseInstalled;
  }

  /**
   * Load a Datasource KeyStore/TrustStore.
   * Datasource KeyStores/TrustStores are looked up based
   * on the Datasource properties keystoreURL/truststoreURL.
   * 
   * If it cannot locate the keystore it will default to the
   * data source keystore from the server configuration.
   * 
   * Both the KeyStore and TrustStore will always be set.
   * 
   * If a subject is given (who is accessing this keystore) and keystoreURL/truststoreURL
   * is found on the subject's properties then these values are merged (added) on top of
   * whatever was found in the default Datasource domain.
   * 
   * @param ksw
   * @param tsw
   * @param subject
   * @throws Exception
   */
  public static void loadEffectiveDatasourceKeystores(final KeyStoreWrapper ksw, final KeyStoreWrapper tsw, final Subject subject) throws Exception
  {
    loadEffectiveDatasourceKeystores(ksw, tsw, subject, null, null, null, null);
  }

  /**
   * Load a Datasource KeyStore/TrustStore.
   * Datasource KeyStores/TrustStores are looked up based
   * on the Datasource properties keystoreURL/truststoreURL.
   * 
   * If it cannot locate the keystore it will default to the
   * data source keystore from the server configuration.
   * 
   * Both the KeyStore and TrustStore will always be set.
   * 
   * If a subject is given (who is accessing this keystore) and keystoreURL/truststoreURL
   * is found on the subject's properties then these values are merged (added) on top of
   * whatever was found in the default Datasource domain.
   * 
   * @param ksw
   * @param tsw
   * @param subject
   * @param map
   * @param dataKey
   * @param typeKey
   * @param passwdKey
   * @throws Exception
   */
  public static void loadEffectiveDatasourceKeystores(final KeyStoreWrapper ksw, final KeyStoreWrapper tsw, final Subject subject, final Map map, final String dataKey, final String typeKey, final String passwdKey) throws Exception
  {
    //try to load keystore from the map
    ksw.copyFrom(com.telrator.common.security.KeyStoreUtil.loadKeyStoreFromMap(map, dataKey, typeKey, passwdKey));

    //if did not load keystore from map then load the default keystore
    boolean loadedDefaultKeyStore = true;
    if (ksw.getKeyStore() == null) {
      loadedDefaultKeyStore = false;
      ksw.copyFrom(loadDataSourceKeyStore(null));
    }

    //augment keystore if needed
    com.telrator.common.security.KeyStoreUtil.augmentKeystoreCerts(ksw, subject);

    //load truststore
    tsw.copyFrom(loadDataSourceTrustStore(subject));

    //augment truststore if needed
    if (loadedDefaultKeyStore) { //if the keystore was loaded from the map
      com.telrator.common.security.KeyStoreUtil.augmentTruststoreCerts(tsw.getKeyStore(), ksw.getKeyStore());
    }
  }

  public static Certificate getServerCertificate() throws Exception
  {
    Certificate cert = null;
    String alias = null;
    KeyStore ks = null;
    if (strongLicenseInstalled) {
      try {
        ks = loadStrongKeyStore();
      } catch (final Exception e) {
        final String msg = "Unable to load strong truststore file.\nReason: ";
        logger.log(msg + e.getMessage());
      }
    }
    if (ks == null) {
      ks = loadWeakKeyStore();
      alias = NewConfig.getString("/server/communications/keystoreKeyAlias");
      cert = ks.getCertificate(alias);
    } else {
      alias = NewConfig.getString("/server/communications/strongKeystoreKeyAlias");
      cert = ks.getCertificate(alias);
    }
    if (null == cert) {
      throw new Exception("Alias <" + alias + "> does not exist");
    }
    return cert;
  }

  public static byte[] getEncodedServerCertificate() throws Exception
  {
    final Certificate cert = getServerCertificate();
    return cert.getEncoded();
  }

  public static Key getServerPrivateKey() throws Exception
  {

    KeyStore ks;
    String keyStoreAlias;
    EncryptedString keyStorePassword;

    if (strongLicenseInstalled) {
      try {
        ks = loadStrongKeyStore();
        keyStoreAlias = NewConfig.getString("/server/communications/strongKeystoreKeyAlias");
        keyStorePassword = NewConfig.getPasswordString("/server/communications/strongKeystorePassword");
        return ks.getKey(keyStoreAlias, keyStorePassword.getClearText().toCharArray());
      } catch (final Exception e) {
        final String msg = "Unable to load strong keystore file.\nReason: ";
        logger.log(msg + e.getMessage());
      }
    }

    /**
     * If strongLicenseInstalled was false, or the strong keystore or key could not be loaded from config then
     * try to use the weak approach.
     */
    ks = loadWeakKeyStore();

    keyStoreAlias = NewConfig.getString("/server/communications/keystoreKeyAlias");
    keyStorePassword = NewConfig.getPasswordString("/server/communications/keystorePassword");;

    return ks.getKey(keyStoreAlias, keyStorePassword.getClearText().toCharArray());
  }

  /*
   * Checks if the strong keystore and truststore files configured for the server both exist.
   */
  public static boolean isStrongEncryptPackageInstalled()
  {
    final File keyStoreFileStrong = new File(NewConfig.getString("/server/communications/strongKeystoreLocation"));

    final File trustStoreFileStrong = new File(NewConfig.getString("/server/communications/strongTruststoreLocation"));

    if ((keyStoreFileStrong.exists()) && (trustStoreFileStrong.exists())) {
      return true;
    }
    return false;
  }

  public static String getKeyStoreAlias()
  {

    if (KeyStoreUtil.isStrongLicenseInstalled() && KeyStoreUtil.isStrongEncryptPackageInstalled()) {
      return NewConfig.getString("/server/communications/strongKeystoreKeyAlias");
    } else {
      return NewConfig.getString("/server/communications/keystoreKeyAlias");
    }
  }
}
