package com.telrator.server.ws.policy;

import com.telrator.common.security.CompositeSecurityException;
import com.telrator.server.security.KeyStoreUtil;

public class KeyStoreCallbackHandler extends StoreCallbackHandler {
    /**
     * Loads up the KeyStore.
     * If a strong security license is available, use the strong version.
     *
     * @exception CompositeSecurityException
     * Thrown when a KeyStore error occurs.
     */
  @Override
  protected void getKeyOrTrustStore() throws CompositeSecurityException
  {
    // The strong keystore needs both the license and the package; if either is missing, the weak
    // keystore is loaded. Any load error is wrapped in CompositeSecurityException.
    if (KeyStoreUtil.isStrongLicenseInstalled() &&
        KeyStoreUtil.isStrongEncryptPackageInstalled())
    {
      try
      {
        keystore = KeyStoreUtil.loadStrongKeyStore();
      }
      catch (Exception ex)
      {
        throw new CompositeSecurityException(ex);
      }
    }
    else
    {
      try
      {
        keystore = KeyStoreUtil.loadWeakKeyStore();
      }
      catch (Exception ex)
      {
        throw new CompositeSecurityException(ex);
      }
    }
  }
}
