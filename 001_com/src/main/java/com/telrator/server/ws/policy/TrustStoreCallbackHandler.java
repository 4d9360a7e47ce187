/*
 * Supplies the trust store to the base handler, loading the strong one only when both the strong
 * license and the strong encryption package are installed, and the weak one otherwise.
 */
package com.telrator.server.ws.policy;

import com.telrator.common.security.CompositeSecurityException;
import com.telrator.server.security.KeyStoreUtil;

public class TrustStoreCallbackHandler extends StoreCallbackHandler{
    
	@Override
	protected void getKeyOrTrustStore() throws CompositeSecurityException {
		if( KeyStoreUtil.isStrongLicenseInstalled()  && KeyStoreUtil.isStrongEncryptPackageInstalled()){
		  	keystore = KeyStoreUtil.loadStrongTrustStore();
		  }else {
			keystore = KeyStoreUtil.loadWeakTrustStore();
		 }
	}

}
