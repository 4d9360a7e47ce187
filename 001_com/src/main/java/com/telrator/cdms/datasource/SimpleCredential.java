/*
 * Holds a login, a password value and an optional Subject as a pool key, and builds JSSE keystore
 * and truststore properties from NewConfig for SSL connections. Equality and hashing use only
 * login and password, so two credentials that differ only in Subject are the same key.
 * getJSSEProperties reads the strong or the weak configuration paths depending on KeyStoreUtil's
 * encryption mode. With a Subject present, it writes a keystore passed through
 * augmentKeystoreCerts to a temp file, and the returned properties point at that file.
 */
package com.telrator.cdms.datasource;

import com.telrator.common.config.NewConfig;
import com.telrator.common.pool.PoolableKey;
import com.telrator.common.security.EncryptedString;
import com.telrator.common.security.KeyStoreUtil;
import com.telrator.common.security.KeyStoreWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Properties;

import javax.security.auth.Subject;

public class SimpleCredential implements PoolableKey {
	private static final String TRUSTSTORE = "javax.net.ssl.trustStore";
	private static final String TRUSTSTORE_TYPE = "javax.net.ssl.trustStureType";
	private static final String TRUSTSTORE_PASS = "javax.net.ssl.trustStorePassword";

	private static final String KEYSTORE = "javax.net.ssl.keyStore";
	private static final String KEYSTORE_TYPE = "javax.net.ssl.keyStureType";
	private static final String KEYSTORE_PASS = "javax.net.ssl.keyStorePassword";

	private String login;
	private String encryptedPassword;
	private Subject subject;

	public SimpleCredential(String login, String encryptedPassword) {
		this.login = login;
		this.encryptedPassword = encryptedPassword;
	}
	public SimpleCredential(String login, String encryptedPassword, Subject subject) {
		this.login = login;
		this.encryptedPassword = encryptedPassword;
		this.subject = subject;
	}
	/**
	 * Copies references, so the copy shares the same Subject object.
	 */
	public SimpleCredential(SimpleCredential cpy) {
		this.login = cpy.login;
		this.encryptedPassword = cpy.encryptedPassword;
		this.subject = cpy.subject;
	}

	public String getLogin() { 
		return login;
	}
	/**
	 * Returns the stored value unchanged; nothing is decrypted here.
	 */
	public String getPassword() { 
		return encryptedPassword; 
	}
	/**
	 * Null equals null for each field and subject is ignored, e.g. (u, null) equals (u, null)
	 * while (u, p) does not equal (u, null); any argument that is not a SimpleCredential gives
	 * false.
	 */
	public boolean equals(Object credential) { 
		if (credential == null || 
				!(credential instanceof SimpleCredential)) return false;
		if ( this == credential ) return true;
		SimpleCredential sc = (SimpleCredential)credential;
		if ( (login==null&&sc.login==null) ) {
			if ( (encryptedPassword==null && sc.encryptedPassword==null) ) {
				return true;
			} else if ( encryptedPassword!=null ) {
				return encryptedPassword.equals(sc.encryptedPassword);
			} else {
				return sc.encryptedPassword.equals(encryptedPassword);
			}
		} else if ( encryptedPassword==null && sc.encryptedPassword==null ) {
			if ( login!=null ) {
				return login.equals(sc.login);
			} else {
				return sc.login.equals(login);
			}
		}
		if ((login==null&&sc.login!=null)||(login!=null&&sc.login==null))return false;
		if ((encryptedPassword==null&&sc.encryptedPassword!=null)||
				(encryptedPassword!=null&&sc.encryptedPassword==null))return false;
		return login.equals(sc.login)&& encryptedPassword.equals(sc.encryptedPassword);
	}
	/**
	 * Uses the same two fields as equals, so equal credentials share a hash; both fields null
	 * gives 0.
	 */
	public int hashCode() {
		int h = (login == null) ? 0 : login.hashCode();
		return 31 * h + ((encryptedPassword == null) ? 0 : encryptedPassword.hashCode());
	}
	public Subject getSubject() { 
		return subject; 
	}
	/**
	 * Returns this so calls can be chained.
	 */
	public SimpleCredential setSubject(Subject subject) {
		this.subject = subject;
		return this;
	}

	/**
	 * Each store's properties are added only when its password is configured, and the keystore is
	 * loaded only then, so with no keystore password ks stays null and the temp-file step below is
	 * skipped.
	 */
	public Properties getJSSEProperties(boolean suppressUserCredentials) throws Exception {
		Properties props = new Properties();
		KeyStore ks = null;
		String ksPass = null;
		String ksType = null;
		EncryptedString keyStorePass = null;

		if (KeyStoreUtil.isUseStrongEncryptionMode()) {
			keyStorePass = NewConfig.getPasswordString("/sources/communications/strongKeystorePassword");
			if (keyStorePass != null) {
				ksPass = keyStorePass.getClearText();
				props.put(KEYSTORE_PASS, ksPass);				
				props.put(KEYSTORE, NewConfig.getString("/sources/communications/strongKeystoreLocation"));
				ksType = NewConfig.getString("/sources/communications/strongKeystoreType");
				props.put("javax.net.ssl.keyStoreType", ksType);
				ks = com.telrator.server.security.KeyStoreUtil.loadStrongKeyStore();
			}

			EncryptedString trustStorePass = NewConfig.getPasswordString("/sources/communications/strongTruststorePassword");
			if (trustStorePass != null) {
				props.put(TRUSTSTORE_PASS, trustStorePass.getClearText());
				props.put(TRUSTSTORE, NewConfig.getString("/sources/communications/strongTruststoreLocation"));
				props.put("javax.net.ssl.trustStoreType", NewConfig.getString("/sources/communications/strongTruststoreType"));
			}
		}
		else {
			keyStorePass = NewConfig.getPasswordString("/sources/communications/keystorePassword");
			if (keyStorePass != null) {
				ksPass = keyStorePass.getClearText();
				props.put(KEYSTORE_PASS, ksPass);				
				props.put(KEYSTORE, NewConfig.getString("/sources/communications/keystoreLocation"));
				ksType = NewConfig.getString("/sources/communications/keystoreType");
				props.put("javax.net.ssl.keyStoreType", ksType);
				ks = com.telrator.server.security.KeyStoreUtil.loadWeakKeyStore();
			}

			EncryptedString trustStorePass = NewConfig.getPasswordString("/sources/communications/truststorePassword");
			if (trustStorePass != null) {
				props.put(TRUSTSTORE_PASS, trustStorePass.getClearText());
				props.put(TRUSTSTORE, NewConfig.getString("/sources/communications/truststoreLocation"));
				props.put("javax.net.ssl.trustStoreType", NewConfig.getString("/sources/communications/truststoreType"));
			}
		}

		// Runs only when user credentials are wanted and a keystore, its password and a Subject
		// are all present. The augmented copy goes to a temp file deleted at JVM exit, and
		// KEYSTORE is repointed to it in place of the configured location. ksPass is passed to
		// storeKeyStore, the same value put under KEYSTORE_PASS.
		if (!suppressUserCredentials && ks != null && ksPass !=null && subject != null) {
			KeyStoreWrapper ksw = new KeyStoreWrapper(ks,ksType,keyStorePass);
			KeyStoreUtil.augmentKeystoreCerts(ksw,subject);
			File tempFile = File.createTempFile("CIS", null);
			tempFile.deleteOnExit();
			String tempFileName = tempFile.getAbsolutePath();
			// Set before writing; if writing throws, the exception leaves this method and props is
			// never returned.
			props.put(KEYSTORE,tempFileName);
			FileOutputStream fos = null;
			try 
			{
				fos = new FileOutputStream(tempFile);
				fos.write(KeyStoreUtil.storeKeyStore(ksw.getKeyStore(), ksPass));
			}
			finally 
			{
				fos.flush(); fos.close();
			}
		}

		return props;
	}

	/**
	 * Same as passing false, so the temp keystore step runs whenever its conditions hold.
	 */
	public Properties getJSSEProperties() throws Exception{
		return getJSSEProperties(false);
	}

	public String toString() {
		return login + " " + encryptedPassword + " " + subject;
	}
}
