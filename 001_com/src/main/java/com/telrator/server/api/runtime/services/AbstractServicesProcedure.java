/*
 * Shared argument checks for the services built-ins. Each method turns a Value into the string,
 * QName, DOM node, PrefixResolver or KeyStore a procedure needs. On bad input it throws an
 * ApiException tagged "IllegalArgument" with a numeric message code and the offending argument.
 * Subclasses first obtain the root node, then build a PrefixResolver from the parallel prefix and
 * namespace arrays with that node as default. They then pass the resolver both to QName parsing
 * and to XPath evaluation. Several methods run string input through
 * Archive.performVariableSubstitution before parsing it.
 */
package com.telrator.server.api.runtime.services;

import com.telrator.common.api.ApiException;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;
import com.telrator.data.Value;
import com.telrator.data.types.XsdDataTypes;
import com.telrator.server.api.AbstractBuiltInProcedure;
import com.telrator.server.api.core.Archive;
import com.telrator.server.security.KeyStoreUtil;
import com.telrator.xml.XmlPrefixResolver;
import com.telrator.xml.dom.DomUtils;
import com.telrator.xml.soap.SoapConstants;

import java.security.KeyStore;

import javax.xml.namespace.QName;

import org.apache.xml.utils.PrefixResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractServicesProcedure extends AbstractBuiltInProcedure {

    /**
     * Array type whose elements are xsd anyURI values, used in procedure signatures for a list of
     * namespace URIs.
     */
    public static final DataType NAMESPACE_ARRAY = DataTypeFactory.createArrayType("namespaceURIs",
                                                             XsdDataTypes.ANY_URI_2001);
    /**
     * Array type whose elements are xsd string values, used in procedure signatures for a list of
     * namespace prefixes.
     */
    public static final DataType PREFIX_ARRAY = DataTypeFactory.createArrayType("prefixes",
                                                            XsdDataTypes.STRING_2001);


    /**
     * Pairs prefixes[i] with namespaces[i] by position. defaultNode is passed to the resolver
     * along with the two arrays.
     */
    protected PrefixResolver validateXPathPrefixResolverArgs(Node defaultNode, Value prefixArray, Value namespaceArray) {
        // validate inputs
        if (prefixArray.getNumElements() != namespaceArray.getNumElements()) {
            // The two arrays must have equal length. For example, two prefixes with one URI fail
            // here, while two empty arrays pass and yield a resolver with no explicit pairs.
            throw new ApiException("IllegalArgument", 9906311, new Object[] {"namespacePrefixes", "namespaceURIs"});
        }
        // create array
        String[] prefixes = new String[prefixArray.getNumElements()];
        String[] namespaces = new String[prefixes.length];
        for (int i=0, ilen=prefixArray.getNumElements(); i<ilen; i++) {
            // A null element becomes the empty string instead of being dropped, so the two arrays
            // stay aligned by index. Substitution runs only on non-null elements.
            prefixes[i] = "";
            if (!prefixArray.getValue(i).isNull()) {
                prefixes[i] = Archive.performVariableSubstitution(prefixArray.getValue(i).toString());
            }
            namespaces[i] = "";
            if (!namespaceArray.getValue(i).isNull()) {
                namespaces[i] = Archive.performVariableSubstitution(namespaceArray.getValue(i).toString());
            }
        }
        // Return a resolver for the given prefixes
        return new XmlPrefixResolver(defaultNode, prefixes, namespaces);
    }

    /**
     * Only null is rejected. An empty or malformed expression passes here and fails later during
     * XPath evaluation.
     */
    protected String validateXPathArg(Value value, String argName) {
        if (value.isNull()) {
            throw new ApiException("IllegalArgument", 9906320, new Object[] {argName});
        }
        return value.toString();
    }

    /**
     * Lenient parse. It accepts "{uri}local", "prefix:local" or a bare local name, with
     * surrounding whitespace trimmed before substitution.
     */
    protected QName validateQNameArg(Value qnameValue, boolean allowNull, String argName,
                                     PrefixResolver prefixResolver) {
        if (qnameValue.isNull()) {
            if (allowNull) {
                return null;
            }
            throw new ApiException("IllegalArgument", 9906320, new Object[] {argName});
        }
        try {
            String val = qnameValue.toString().trim();
            val = Archive.performVariableSubstitution(val);
            // QName.valueOf splits "{urn:a}b" into namespace "urn:a" and local part "b".
            if (val.startsWith("{")) {
                // format: {namespace}localPart
                return QName.valueOf(val);
            }
            // could be prefix:localPart
            int colon = val.indexOf(':');
            if (colon == -1) {
                // no prefix - so no namespace
                return new QName(val);
            }
            String prefix = val.substring(0, colon);
            String localPart = val.substring(colon+1);
            String namespaceUri = null;
            // With no resolver, or a prefix the resolver does not know, namespaceUri stays null.
            // QName stores a null namespace as the empty URI, so "x:foo" still succeeds, keeping
            // prefix "x" but having no namespace.
            if (prefixResolver != null) {
                // use the resolver to look up the prefix
                namespaceUri = prefixResolver.getNamespaceForPrefix(prefix);
            }
            // use what we've got
            return new QName(namespaceUri, localPart, prefix);

        } catch (Exception e) {
            // Failures from substitution and from QName's own checks are all reported with the
            // same invalid-name code and the raw input text.
            throw new ApiException("IllegalArgument", 9906307, new Object[] {qnameValue.toString()});
        }
    }
    /**
     * Strict parse. An empty name is rejected, any prefix must resolve to a namespace, and the
     * returned QName carries no prefix. Braces get no special handling, and the input is not
     * trimmed.
     */
    protected QName validateQNameArg(Value qnameValue, PrefixResolver prefixResolver, boolean allowNull, String argName) {
        // validate inputs
        if (qnameValue.isNull()) {
            if (allowNull) {
                return null;
            } else {
                throw new ApiException("IllegalArgument", 9906320, new Object[] {argName});
            }
        }
        String qname = qnameValue.toString();
        // The empty-string check runs before substitution, so a value that only becomes empty
        // after substitution gets past it.
        if (qname.length() == 0) {
            throw new ApiException("IllegalArgument", 9906307, new Object[] {qnameValue.toString()});
        }
        // substitute user variables if required
        qname = Archive.performVariableSubstitution(qname);

        // extract prefix from name if included
        String prefix = null;
        String localName = qname;
        int colon = qname.indexOf(':');
        // The split happens at the first colon. For example, "soap:Body" gives prefix "soap" and
        // local name "Body", while ":x" gives an empty prefix that must still resolve.
        if (colon >= 0) {
            prefix = qname.substring(0, colon);
            localName = qname.substring(colon+1);
        }
        // convert prefix to namespace uri
        String namespaceUri = null;
        if (prefix != null) {
            // A non-null resolver is needed whenever the name contains a colon.
            namespaceUri = prefixResolver.getNamespaceForPrefix(prefix);
            if (namespaceUri == null) {
                // An unknown prefix is an error here, unlike the lenient overload, and the message
                // names the prefix.
                throw new ApiException("IllegalArgument", 9906318, new Object[] {prefix});
            }
        }
        try {
            return new QName (namespaceUri, localName);

        } catch (Exception e) {
            throw new ApiException("IllegalArgument", 9906307, new Object[] {qnameValue.toString()});
        }
    }
    /**
     * Returns a Document whose root must be a SOAP envelope. A Document argument is used as is. A
     * bare Element is adopted into a new Document, and adoptNode detaches it from any parent it
     * had.
     */
    protected Document validateEnvelopeArg(Value value, String argName) {
        Document document;
        if (value.isNull()) {
            throw new ApiException("IllegalArgument", 9906320, new Object[] {argName});
        }
        Node node;
        try {
            node = value.getNode();

        } catch (Exception e) {
            // A value that cannot be read as a node, and a node that is neither a document nor an
            // element, both get the same code with the fixed name "envelope". A wrong root element
            // gets a different code.
            throw new ApiException("IllegalArgument", 9906303, new Object[] {"envelope"});
        }
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            document = (Document)node;

        } else if (node.getNodeType() == Node.ELEMENT_NODE) {
            document = DomUtils.newDocument();
            node = document.adoptNode(node);
            document.appendChild(node);

        } else {
            throw new ApiException("IllegalArgument", 9906303, new Object[] {"envelope"});
        }
        if (!DomUtils.matches(document.getDocumentElement(), SoapConstants.Q_E_ENVELOPE)) {
            throw new ApiException("IllegalArgument", 9906304, new Object[] {"envelope"});
        }
        return document;
    }
    /**
     * A null value becomes the empty string, so the key store loader receives a string rather than
     * null for a null Value.
     */
    protected String validateKeyStorePassword(Value value) {
        if (value.isNull()) {
            return "";
        }
        return value.toString();
    }

    /**
     * Null key store bytes mean "no key store": the method returns null before the type is
     * examined. Otherwise the type must be "jks" or "pkcs12", compared case-insensitively. The
     * password and the weak-key flag are passed straight to KeyStoreUtil.loadKeyStore.
     */
    protected KeyStore validateKeyStoreArgs(Value vKeyStore, Value vKeyStoreType, String keyStorePassword, boolean allowNull, boolean enforceWeakKeyEncryptionCheck) {
        byte[] keyStoreBytes = vKeyStore.getByteArray();
        String keyStoreType = vKeyStoreType.toString();
        if (keyStoreBytes == null) {
            return null;
        }
        if (keyStoreType == null) {
            throw new ApiException("IllegalArgument", 9906300);
        }
        if (!"jks".equalsIgnoreCase(keyStoreType) &&
            !"pkcs12".equalsIgnoreCase(keyStoreType)) {
            throw new ApiException("IllegalArgument", 9906301);
        }
        KeyStore keyStore = null;
        try {
            keyStore = KeyStoreUtil.loadKeyStore(keyStoreBytes, keyStoreType, keyStorePassword, enforceWeakKeyEncryptionCheck);

        } catch (Exception e) {
            // Load failures keep only the cause's message as the argument of the error.
            throw new ApiException("IllegalArgument", 9906302, new Object[] { e.getMessage() } );
        }
        if (keyStore == null) {
            // The loader returning null is reported with its own code, separate from a load that
            // throws.
            throw new ApiException("IllegalArgument", 9906321);
        }
        return keyStore;
    }

    /**
     * With allowNull set, a null alias returns null; without it, the call fails and names the
     * argument.
     */
    protected String validateKeyStoreAlias(Value value, boolean allowNull, String argName) {
        if (value.isNull()) {
            if (allowNull) {
                return null;
            }
            throw new ApiException("IllegalArgument", 9906320, new Object[] {argName});
        }
        return value.toString();
    }

    /**
     * Returns the element to work on. For a Document that is its document element, and for an
     * Element it is the node itself. Unlike validateEnvelopeArg, nothing is moved, so later edits
     * change the caller's tree.
     */
    protected Element validateDocOrElementArg(Value value, String argName) {
        Element element;
        if (value.isNull()) {
            throw new ApiException("IllegalArgument", 9906320, new Object[] {argName});
        }
        Node node;
        try {
            node = value.getNode();

        } catch (Exception e) {
            throw new ApiException("IllegalArgument", 9906303, new Object[] {argName});
        }
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            // A document with no root element yields null here, which is returned without further
            // checking.
            element = ((Document)node).getDocumentElement();

        } else if (node.getNodeType() == Node.ELEMENT_NODE) {
            element = (Element)node;

        } else {
            throw new ApiException("IllegalArgument", 9906303, new Object[] {argName});
        }

        return element;
    }
}
