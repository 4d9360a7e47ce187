package com.telrator.server.api.runtime.services;

import com.telrator.common.api.ApiException;
import com.telrator.common.security.EncryptedString;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.repository.User;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;

import java.io.IOException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.w3c.dom.Document;

/**
 * Built-in procedure that processes the WS-Security header of a SOAP envelope for the given actor.
 * It adds the resulting principals, tokens and certificates to the caller's session subject.
 */
public class ProcessSecurityHeaderProcedure
extends AbstractServicesProcedure
{
  /**
   * Get the unique path of this procedure.
   * @return The unique procedure path.
   */
  @Override public String getPath() { return "/lib/services/ProcessSecurityHeader"; }

  /**
   * Get procedure info for this procedure.
   * @return The procedure info.
   */
  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    BuiltInProcedureInfo bpInfo = createInfo("ProcessSecurityHeader", 3);
    bpInfo.addParameter("envelope", (byte)2, JdbcDataTypes.XML);
    bpInfo.addParameter("actor", (byte)1, JdbcDataTypes.VARCHAR);
    bpInfo.addParameter("keyStore", (byte)1, JdbcDataTypes.VARBINARY);
    bpInfo.addParameter("keyStoreType", (byte)1, JdbcDataTypes.VARCHAR);
    bpInfo.addParameter("keyStorePassword", (byte)1, JdbcDataTypes.VARCHAR);
    return bpInfo;
  }

  /**
   * Implementation of the procedure.
   * @param request the originating request.
   * @param tcontext The transaction context.
   * @param args The input arguments.
   * @param outValues The output values (the processed envelope).
   * @return 0, always.
   */
  @Override
  public int invokeInternal(Request request, TransactionContext tcontext,
                            Value args[], Value outValues[]) {

    if ((args.length != 5) ||
        (args[0].getBaseType() != 269)    ||    // envelope
        (args[1].getBaseType() != 267)    ||    // actor
        (args[2].getBaseType() != 257)    ||    // keyStore
        (args[3].getBaseType() != 267)    ||    // keyStoreType
        (args[4].getBaseType() != 267))         // keyStorePassword
    {
      throwBadArgumentTypeException();
    }

    Document envelope = validateEnvelopeArg(args[0], null);
    String actor = !args[1].isNull() ? args[1].toString() : null;
    String keyStorePassword = validateKeyStorePassword(args[4]);
    KeyStore keyStore = validateKeyStoreArgs(args[2], args[3], keyStorePassword, false,
        !((LicenseManager) LicenseManager.Provider.getInstance(new Object[0])).isServerEncryptionStrong());

    // UsernameToken callbacks are answered with the stored password of the user running this
    // request.
    User user = tcontext.getRepositoryConnection().getUser(tcontext.getSession().getUserId());
    EncryptedString userPassword = user.getPassword();

    // set up the callback handler
    CallbackHandler callbackHandler = new WSCallbackHandler(keyStorePassword, userPassword);

    WSSecurityEngine secEngine = WSSecurityEngine.getInstance();

    // Create our crypto instance.
    CisMerlin crypto;
    try {
      crypto = new CisMerlin(null);
    } catch(final Exception e) {
      throw new ApiException(e, "ServerError", 9906305, new Object[]{ e.getMessage() });
    }
    // The same key store serves for decryption keys and for signature certificates.
    crypto.setKeyStore(keyStore);

    Vector<WSSecurityEngineResult> results = null;

    try {
      // Processing works on the envelope document itself, so the same document is returned as
      // output.
      results = secEngine.processSecurityHeader(envelope, actor, callbackHandler, crypto);

      // The subject is updated only after the whole header has been processed without error.
      processHeaderResults(tcontext.getSession().getSubject(), results);

    } catch(final Exception e) {
      throw new ApiException(e, "Security", 9906305, new Object[]{ e.getMessage() });
    }

    outValues[0].setNode(envelope);

    return 0;
  }

  /**
   * Adds the principals, security tokens and certificates found in the
   * security header results to the given subject.
   *
   * @param subject The subject to update.
   * @param results The results of processing the security header.
   */
  private void processHeaderResults(Subject subject, final Vector<WSSecurityEngineResult> results) {
    // Both sets belong to the subject, so adding to them changes the session subject directly.
    Set<Principal> principals = subject.getPrincipals();
    Set<Object> credentials = subject.getPublicCredentials();
    for (final Iterator<WSSecurityEngineResult> it = results.iterator(); it.hasNext();) {
      final WSSecurityEngineResult wser = it.next();
      Map.Entry<?, ?> mEntry;
      for (final Iterator<?> it2 = wser.entrySet().iterator(); it2.hasNext();) {
        try {
          mEntry = (Map.Entry<?, ?>) it2.next();
          Object key = mEntry.getKey();
          if ("principal".equals(key))
            principals.add((Principal) mEntry.getValue());
          else if ("binary-security-token".equals(key)
              || "saml-assertion".equals(key)
              || "security-context-token".equals(key)
              || "signature-confirmation".equals(key)
              || "x509-certificate".equals(key) ) {
            if (mEntry.getValue() != null)
              credentials.add(mEntry.getValue());
          } else if ("x509-certificates".equals(key)) {
            // Each certificate in the array is added on its own, and a null or empty array adds
            // nothing.
            X509Certificate[] certs = (X509Certificate[]) mEntry.getValue();
            if (certs == null || certs.length <= 0)
              continue;
            for (int id = 0; id < certs.length; id++)
              credentials.add(certs[id]);
          }
        } catch(final ClassCastException e) {
          // A value of an unexpected type is skipped so the remaining entries are still collected.
          continue;
        }
      }// END: for (entrySet)
    }
  }

  /**
   * Supplies passwords to WSS4J during header processing.
   */
  class WSCallbackHandler implements CallbackHandler
  {
    protected String keyStorePassword;
    protected EncryptedString userPassword;

    public WSCallbackHandler(String keyStorePassword, EncryptedString userPassword) {
      this.keyStorePassword = keyStorePassword;
      this.userPassword = userPassword;
    }

    @Override
    public void handle(final Callback[] callbacks)
      throws IOException, UnsupportedCallbackException 
    {
      for (int i = 0; i < callbacks.length; i++) {
        if (!(callbacks[i] instanceof WSPasswordCallback))
          throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");

        WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];

        // Decryption and signature callbacks receive the key store password. Digest UsernameToken
        // callbacks receive the user's clear-text password, or no password when the user has none.
        // Other UsernameToken callbacks have the supplied password checked against the user's.
        switch (pc.getUsage()) {
          case WSPasswordCallback.DECRYPT: // read the password for decryption
          case WSPasswordCallback.SIGNATURE: { // get the password for signature creation
            pc.setPassword(keyStorePassword);
            return;
          }
          case WSPasswordCallback.USERNAME_TOKEN: {
            if (userPassword != null)
              pc.setPassword(userPassword.getClearText());
            return;
          }
          case WSPasswordCallback.USERNAME_TOKEN_UNKNOWN: {
            if (userPassword == null || !userPassword.getClearText().equals(pc.getPassword()))
              throw new IOException("Invalid user name or password");
            return;
          }
          case WSPasswordCallback.UNKNOWN:
          case WSPasswordCallback.KEY_NAME:
          case WSPasswordCallback.SECURITY_CONTEXT_TOKEN:
            // These usages cannot be answered here, and they make header processing fail.
            throw new UnsupportedCallbackException(callbacks[i], "Unexpected callback usage");
          default: // other usages are skipped
            break;
        }
      }
    }
  }
}
