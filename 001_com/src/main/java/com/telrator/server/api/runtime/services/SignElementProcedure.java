package com.telrator.server.api.runtime.services;

import com.telrator.common.api.ApiException;
import com.telrator.data.Value;
import com.telrator.data.types.JdbcDataTypes;
import com.telrator.data.types.XsdDataTypes;
import com.telrator.server.api.BuiltInProcedureInfo;
import com.telrator.server.license.LicenseManager;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.xml.dom.DomUtils;
import com.telrator.xml.soap.SoapConstants;

import java.security.KeyStore;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.apache.xml.utils.PrefixResolverDefault;
import org.w3c.dom.Document;

/**
 ** SignElementProcedure - Built-in procedure to sign the specified XML element in the 
 ** specified SOAP envelope with the specified keystore. 
 */
public class SignElementProcedure extends AbstractServicesProcedure {

    /**
     ** getPath - get the path to this procedure.
     **
     ** @return the path to this procedure.
     */
    public String getPath() {
        return "/lib/services/SignElement";                                     // full path of SignElement
    }

    /**
     ** getBuiltInProcedureInfo - get the info about this procedure.
     ** 
     ** @return the info about this procedure.
     */
    @Override
    public BuiltInProcedureInfo getBuiltInProcedureInfo() {
        BuiltInProcedureInfo bpInfo = createInfo("SignElement", 3); //$NON-NLS-1$

        // add in parameters
        bpInfo.addParameter("envelope",           (byte) 2,  JdbcDataTypes.XML);              //$NON-NLS-1$
        bpInfo.addParameter("actor",              (byte) 1,  JdbcDataTypes.VARCHAR);          //$NON-NLS-1$
        bpInfo.addParameter("mustUnderstand",     (byte) 1,  JdbcDataTypes.BOOLEAN);          //$NON-NLS-1$
        bpInfo.addParameter("elementName",        (byte) 1,  XsdDataTypes.QNAME_2001);        //$NON-NLS-1$
        bpInfo.addParameter("keyStoreAlias",      (byte) 1,  JdbcDataTypes.VARCHAR);          //$NON-NLS-1$
        bpInfo.addParameter("keyStore",           (byte) 1,  JdbcDataTypes.VARBINARY);        //$NON-NLS-1$
        bpInfo.addParameter("keyStoreType",       (byte) 1,  JdbcDataTypes.VARCHAR);          //$NON-NLS-1$
        bpInfo.addParameter("keyStorePassword",   (byte) 1,  JdbcDataTypes.VARCHAR);          //$NON-NLS-1$

        return bpInfo;
    }

    /**
     ** invokeInternal - invoke this procedure.
     ** 
     ** @param request    - the request
     ** @param tcontext   - the transaction context
     ** @param args       - the input values
     ** @param outValues  - the output values
     ** 
     ** @return             - the result value
     */
    public int invokeInternal(Request request, TransactionContext tcontext, Value[] args, Value[] outValues) {
        // Arguments arrive by position in the order declared in getBuiltInProcedureInfo, so each
        // base-type check here must move with any reordering of those parameters.
        if (args.length != 8
            || args[0].getBaseType() != 269
            || args[1].getBaseType() != 267
            || args[2].getBaseType() != 259
            || args[3].getBaseType() != 267
            || args[4].getBaseType() != 267
            || args[5].getBaseType() != 257
            || args[6].getBaseType() != 267
            || args[7].getBaseType() != 267)
        { 
            throwBadArgumentTypeException();
        }

        Document envelope = validateEnvelopeArg(args[0], null);                 // validate the envelope
        String actor = null;                                                    // SOAP actor
        if (!args[1].isNull())                                                  // if the caller provided a value,
            actor = args[1].toString();                                         // use it
        // A null mustUnderstand counts as true, not false.
        boolean mustUnderstand = true;                                          // default to true
        if (!args[2].isNull())                                                  // if the caller specified,
            mustUnderstand = args[2].getBoolean();                              // get it
        // Prefixes in the element name are resolved against the namespace declarations in the
        // envelope itself.
        QName elementName = validateQNameArg(args[3], true, "elementName", new PrefixResolverDefault(envelope.getDocumentElement())); // fix up the elementName
        // With no element named, the SOAP Body is signed.
        if (elementName == null)                                                // element wasn't specified,
            elementName = SoapConstants.Q_E_BODY;                               // use the default <Body>
        String keyStoreAlias = validateKeyStoreAlias(args[4], false, "keyStoreAlias"); // the alias to sign with
        String keyStorePassword = validateKeyStorePassword(args[7]);            // get the keystore password
        
        // need a keystore for this one
        KeyStore keyStore = validateKeyStoreArgs(args[5], args[6], keyStorePassword, true, 
            !((LicenseManager)LicenseManager.Provider.getInstance()).isServerEncryptionStrong()); // keystore args

        // This must come before signing. Whitespace stripped after the signature was computed
        // would change the signed content and break verification.
        DomUtils.stripWhitespace(envelope);                                     // strip whitespace from the envelope

        CisMerlin crypto;
        try {
            crypto = new CisMerlin(null);
        } catch (Exception e) {
            throw new ApiException(e, "ServerError", 9906323, new Object[] {e.getMessage()}); //$NON-NLS-1$
        }
        // The signer reads keys only through this crypto object, so the keystore must be set
        // before build runs.
        crypto.setKeyStore(keyStore);
        
        WSSecSignature signer = new WSSecSignature();
        signer.setUserInfo(keyStoreAlias, keyStorePassword);
        
        Vector parts = new Vector();
        // "Content" signs the element's content rather than the whole element.
        WSEncryptionPart part =
            new WSEncryptionPart(elementName.getLocalPart(), elementName.getNamespaceURI(), "Content"); //$NON-NLS-1$
        parts.add(part);
        signer.setParts(parts);

        // Each call makes a new header for the given actor. The header has to be in the envelope
        // before build, which adds the signature to it.
        WSSecHeader header = new WSSecHeader(actor, mustUnderstand);
        header.insertSecurityHeader(envelope);

        try {
            // The document that build returns becomes the output.
            envelope = signer.build(envelope, crypto, header);
        } catch (WSSecurityException e) {
            throw new ApiException(e, "Security", 9906323, new Object[] {e.getMessage()}); //$NON-NLS-1$
        }

        outValues[0].setNode(envelope);
        return 0;
    }
}
