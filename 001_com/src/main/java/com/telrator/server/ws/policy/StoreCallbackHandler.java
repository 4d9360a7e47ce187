/*
 * Answers key store and private key callbacks using a store that a subclass loads. A
 * KeyStoreCallback makes the subclass load its store into the shared keystore field and passes
 * that store on. A PrivateKeyCallback reads the key for the requested alias from the same field.
 * The store must therefore have been loaded by an earlier KeyStoreCallback on this handler.
 */
package com.telrator.server.ws.policy;

import com.telrator.common.config.NewConfig;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.EncryptedString;
import com.telrator.common.security.KeyStoreUtil;
import com.sun.xml.wss.impl.callback.KeyStoreCallback;
import com.sun.xml.wss.impl.callback.PrivateKeyCallback;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public abstract class StoreCallbackHandler implements CallbackHandler{
    
	/**
	 * Null until getKeyOrTrustStore runs; reloaded on every KeyStoreCallback and kept across
	 * handle calls.
	 */
	protected KeyStore keystore = null;
    
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
      
    	// Callbacks are handled in array order; other callback types are skipped without error.
    	for (Callback callback : callbacks) {
    	  try{
	          if (callback instanceof KeyStoreCallback) {
	        	  getKeyOrTrustStore();
	              ((KeyStoreCallback)callback).setKeystore(keystore);
	          } else if (callback instanceof PrivateKeyCallback) {
	              String alias = ((PrivateKeyCallback)callback).getAlias();
	          	  String keyStorePwd = null;
		          // The password is taken from the strong keystore setting when strong encryption
		          // mode is on and from the regular setting otherwise.
		          if( KeyStoreUtil.isUseStrongEncryptionMode() ){
		        	  EncryptedString keyStorePassword = NewConfig.getPasswordString( "/server/communications/strongKeystorePassword" );
		              keyStorePwd = keyStorePassword.getClearText();
		          }else{
		        	  EncryptedString keyStorePassword = NewConfig.getPasswordString( "/server/communications/keystorePassword" );
		              keyStorePwd = keyStorePassword.getClearText();
		          }
		          PrivateKey privateKey = (PrivateKey)KeyStoreUtil.getKey(keystore, keyStorePwd, alias);
	
	              ((PrivateKeyCallback)callback).setKey(privateKey);
	              ((PrivateKeyCallback)callback).setKeystore(keystore);
	          }
    	  }catch (UnrecoverableKeyException e) {
		        // These three failures are printed and then reported to the caller as an
		        // IOException carrying the cause, which stops the remaining callbacks.
		        e.printStackTrace();
		        throw new IOException(e);
	       } catch (KeyStoreException ex) {
		        ex.printStackTrace();
		        throw new IOException(ex);
	       } catch(NoSuchAlgorithmException nsae) { 
	    	    nsae.printStackTrace(); 
	    	    throw new IOException(nsae);
	       }catch(Exception e){
	    	   // Any other failure, including a CompositeSecurityException from the subclass,
	    	   // becomes an IOException without the cause attached.
	    	   throw new IOException("balah");
	       }
      }
    }
    
    protected abstract void getKeyOrTrustStore() throws CompositeSecurityException;
}
