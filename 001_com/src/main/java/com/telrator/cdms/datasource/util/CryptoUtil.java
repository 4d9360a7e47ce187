package com.telrator.cdms.datasource.util;

import com.telrator.cdms.datasource.DataSourceException;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.EncryptedString;
import com.telrator.common.security.EncryptionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Encryption helpers for data source properties.
 */
public class CryptoUtil
{
	/**
	 * Encryption method,
	 * @param  strString string to encrypt
	 * @return encrypted string
	 * @throws DataSourceException
	 */
	public static String encrypt(String strString)
	throws DataSourceException
	{
		// Security failures surface as DataSourceException, so callers handle a single exception
		// type.
		try {
			return EncryptionManager.encrypt(strString);
		}
		catch (CompositeSecurityException e) {
			throw new DataSourceException(3961065, e);
		}
	}

	/**
	 * Decryption method.
	 * @param strString string to decrypt
	 * @return decrypted string
	 * @throws DataSourceException
	 */
	public static String decrypt(String strString)
	throws DataSourceException
	{
		try {
			return EncryptionManager.decrypt(strString);
		}
		catch (CompositeSecurityException e) {
			throw new DataSourceException(3961070, e);
		}
	}

	/**
	 * Encrypt password in the map
	 * @param orgMap the original map
	 * @return newMap  the encrypted map
	 * @throws DataSourceException
	 */
	public static Map encryptMapPwd(Map orgMap)
	throws DataSourceException
	{
		// Works on a copy, so the caller's map keeps its original values.
		Map encrypted = new HashMap(orgMap);
		Iterator keys = encrypted.keySet().iterator();
		while(keys.hasNext()) {
			// Keys must be Strings. The match ignores case, so "proxyPassword" qualifies.
			String propName = (String) keys.next();
			String uPropName = propName.toUpperCase();
			if (uPropName.indexOf("PASSWORD") > -1) {
				Object o = encrypted.get(propName);
				String propValue = null;
				// An EncryptedString is stored in its encrypted form. Null and other value types
				// stay unchanged.
				if(o instanceof EncryptedString){
					propValue = ((EncryptedString)o).getEncrypted();
				}else if(o instanceof String){
					try {
						propValue = EncryptionManager.encrypt((String)o);
					}
					catch (CompositeSecurityException e) {
						throw new DataSourceException(3961065, e);
					}
				}

				if (propValue != null) {
					// Replacing the value of an existing key leaves the key set unchanged, so the
					// iteration stays valid.
					encrypted.put(propName, propValue);
				}
			}
		}
		return encrypted;
	}

}
