package com.telrator.server.api.runtime.services;

import java.io.IOException;
import java.security.KeyStore;
import java.util.Properties;

import org.apache.ws.security.components.crypto.CredentialException;
import org.apache.ws.security.components.crypto.Merlin;

/**
 * The WS-Security crypto of the services procedures: it works on the key store that a procedure
 * hands it, which also holds the certificates trusted when certificate paths are checked.
 */
public class CisMerlin extends Merlin {

    /**
     * @param properties the Merlin settings, or null to take the key store from setKeyStore only.
     */
    public CisMerlin(Properties properties) throws CredentialException, IOException {
        super(properties);
    }

    @Override
    public void setKeyStore(KeyStore keyStore) {
        super.setKeyStore(keyStore);
        if (properties == null) {
            cacerts = keyStore;
        }
    }
}
