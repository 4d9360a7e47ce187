/*
 * Encrypts the content of one element of a SOAP envelope with WS-Security and returns the changed
 * envelope. invokeInternal checks the nine argument types, resolves each argument through
 * inherited validators and the local algorithm mapper, builds a key store and a crypto object
 * around it, then adds a security header before the encrypter builds the encrypted document. When
 * no element is named, the SOAP Body is the element encrypted.
 */
package com.telrator.server.api.runtime.services;

import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.data.types.XsdDataTypes;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.soap.SoapConstants;

import java.security.KeyStore;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.message.WSSecEncrypt;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.xml.utils.PrefixResolverDefault;
import org.w3c.dom.Document;

public class EncryptElementProcedure
extends AbstractServicesProcedure
{
  /**
   * Get the unique path of this procedure.
   * @return The unique procedure path.
   */
  @Override public String getPath() { return "/lib/services/EncryptElement"; }

  /**
   * Get procedure info for this procedure.
   * @return The procedure info.
   */
  @Override
  public BuiltInProcedureInfo getBuiltInProcedureInfo() {
    // The order of the addParameter calls sets the argument positions that invokeInternal reads,
    // so args[0] is the envelope and args[8] is the key store password.
    BuiltInProcedureInfo bpInfo = createInfo("EncryptElement", 3);
    bpInfo.addParameter("envelope", (byte)2, JdbcDataTypes.XML);
    bpInfo.addParameter("actor", (byte)1, JdbcDataTypes.VARCHAR);
    bpInfo.addParameter("mustUnderstand", (byte)1, JdbcDataTypes.BOOLEAN);
    bpInfo.addParameter("elementName", (byte)1, XsdDataTypes.QNAME_2001);
    bpInfo.addParameter("encryptionAlgorithm", (byte)1, JdbcDataTypes.VARCHAR);
    bpInfo.addParameter("keyStoreAlias", (byte)1, JdbcDataTypes.VARCHAR);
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
   * @param outValues The output values (the encrypted envelope).
   * @return 0, always.
   */
  @Override
  public int invokeInternal(Request request, TransactionContext tcontext,
                            Value args[], Value outValues[]) {

    // A wrong argument count or any single wrong base type rejects the whole call before any
    // argument is read.
    if ((args.length != 9) ||
        (args[0].getBaseType() != 269)    ||    // envelope
        (args[1].getBaseType() != 267)    ||    // actor
        (args[2].getBaseType() != 259)    ||    // mustUnderstand
        (args[3].getBaseType() != 267)    ||    // elementName
        (args[4].getBaseType() != 267)    ||    // encryptionAlgorithm
        (args[5].getBaseType() != 267)    ||    // keyStoreAlias
        (args[6].getBaseType() != 257)    ||    // keyStore
        (args[7].getBaseType() != 267)    ||    // keyStoreType
        (args[8].getBaseType() != 267))         // keyStorePassword
    {
      throwBadArgumentTypeException();
    }

    Document envelope = validateEnvelopeArg(args[0], null);
    String actor = !args[1].isNull() ? args[1].toString() : null;
    boolean mustUnderstand = true;
    if (!args[2].isNull())
      mustUnderstand = args[2].getBoolean();
    // The prefix resolver is built from the envelope's root element, so a prefixed elementName
    // resolves only against namespace declarations visible at that root.
    QName elementName = validateQNameArg(args[3], true, "elementName", new PrefixResolverDefault(envelope.getDocumentElement()));
    if (elementName == null)
      elementName = SoapConstants.Q_E_BODY;
    String encryptionAlgorithm = validateEncryptionAlgorithm(args[4]);
    String keyStoreAlias = validateKeyStoreAlias(args[5], false, "keyStoreAlias");
    String keyStorePassword = validateKeyStorePassword(args[8]);
    // The key store password is validated first because it is needed to load the key store. The
    // last flag is the negation of the license manager's strong-encryption setting.
    KeyStore keyStore = validateKeyStoreArgs(args[6], args[7], keyStorePassword, true,
        !((LicenseManager) LicenseManager.Provider.getInstance(new Object[0])).isServerEncryptionStrong());

    // Create our crypto instance.
    CisMerlin crypto;
    try {
      crypto = new CisMerlin(null);
    } catch(final Exception e) {
      throw new ApiException(e, "ServerError", 9906322, new Object[]{ e.getMessage() });
    }
    // The key store must be set on the crypto object before build, because build looks up the
    // recipient key through this crypto object.
    crypto.setKeyStore(keyStore);

    WSSecEncrypt encrypter = new WSSecEncrypt();
    // In WSS4J the user name here is the key store alias of the certificate whose key wraps the
    // symmetric key.
    encrypter.setUserInfo(keyStoreAlias, keyStorePassword);
    encrypter.setSymmetricEncAlgorithm(encryptionAlgorithm);
    Vector<WSEncryptionPart> parts = new Vector<WSEncryptionPart>();

    // Encrypt the content of the selected element
    WSEncryptionPart part = new WSEncryptionPart(elementName.getLocalPart(),
                                                 elementName.getNamespaceURI(),
                                                 "Content");
    // With "Content" mode only the children of the matched element are replaced by encrypted data,
    // and the element's own tag stays in place.
    parts.add(part);

    encrypter.setParts(parts);
    WSSecHeader header = new WSSecHeader(actor, mustUnderstand);
    // The security header has to exist in the envelope before build, which adds the encryption
    // entries to this header.
    header.insertSecurityHeader(envelope);
    try {
      // A failure during encryption, such as an unknown alias, is rethrown as a "Security"
      // ApiException and no output is set.
      envelope = encrypter.build(envelope, crypto, header);
    } catch(final WSSecurityException e) {
      throw new ApiException(e, "Security", 9906322, new Object[]{ e.getMessage() });
    }

    // The output is the document that build returned, which holds the encrypted content and the
    // filled security header.
    outValues[0].setNode(envelope);

    return 0;
}

  // Maps the algorithm name to its XML Encryption URI; AES_128 is the default.
  private String validateEncryptionAlgorithm(Value arg)
  {
    // Matching is exact and case-sensitive, so "AES_256" maps to the aes256-cbc URI while
    // "aes_256" or "AES256" reaches the IllegalArgument throw.
    String val = !arg.isNull() ? arg.toString() : null;
    if (val == null || "AES_128".equals(val))
      return "http://www.w3.org/2001/04/xmlenc#aes128-cbc";

    if ("TRIPLE_DES".equals(val))
      return "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
    if ("AES_192".equals(val))
      return "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
    if ("AES_256".equals(val))
      return "http://www.w3.org/2001/04/xmlenc#aes256-cbc";

    throw new ApiException("IllegalArgument", 9906308, new Object[]{ val });
  }

}
