/*
 * Adds server-side security settings to a policy DOM document: key store and trust store elements,
 * a block of named validator class bindings, and a utility Id on the root element. The first two
 * methods find where to insert in the same way. They prefer an All element in the older WS-Policy
 * namespace, then one in the W3C namespace, and otherwise use the document element. Every element
 * they append is marked with private visibility. Each call appends new elements, so calling a
 * method twice adds the entries twice.
 */
package com.telrator.server.ws.policy;

import com.telrator.common.StringUtil;
import com.telrator.server.security.KeyStoreUtil;
import com.telrator.xml.dom.DomUtils;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PrivatePolicyAssertionIssuer
{
    /**
     * Namespace shared by the KeyStore, TrustStore, ValidatorConfiguration and Validator elements
     * appended below.
     */
    private static final String SUN_WSS_SECURITY_SERVER_POLICY_NS               = "http://schemas.sun.com/2006/03/wss/server";

    private static final String KEYSTORE_ELEM_NAME                              = "KeyStore";
    private static final String TRUSTSTORE_ELEM_NAME                            = "TrustStore";
    private static final String ALIAS_ATTRIBUTE                                 = "alias";
    private static final String PEER_ALIAS_ATTRIBUTE                            = "peeralias";
    private static final String CALLBACKHANDLER_ATTRIBUTE                       = "callbackHandler";
    private static final String VISIBLILITY_ATTRIBUTE                           = "visibility";
    /**
     * Namespace of the visibility attribute; the value private is set on every element this class
     * appends.
     */
    private static final String WSPP_NS                                         = "http://java.sun.com/xml/ns/wsit/policy";

    /**
     * These two policy namespaces are tried in this order when searching for All, so documents
     * written in either version get their entries inside All.
     */
    private static final String WSP_VER12_NS                                    = "http://schemas.xmlsoap.org/ws/2004/09/policy";
    private static final String WSP_VER15_NS                                    = "http://www.w3.org/ns/ws-policy";
    private static final String WSS_UTILITY_NS                                  = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String ALL_ELEM_NAME                                   = "All";
    private static final String VALIDATOR_CONFIG_ELEM_NAME                      = "ValidatorConfiguration";
    private static final String VALIDATOR_ELEM_NAME                             = "Validator";
    private static final String POLICY_ELEM_NAME                                = "Policy";
    private static final String ID_ATTRIBUTE                                    = "Id";
    private static final String NAME_ATTRIBUTE                                  = "name";
    private static final String CLASS_NAME_ATTRIBUTE                            = "classname";
    /**
     * Values for the name attribute of each Validator element, pairing each class name passed to
     * issueValidator with the slot it fills.
     */
    private static final String USER_NAME_VALIDATOR                             = "usernameValidator";
    private static final String TIMESTAMP_VALIDATOR                             = "timestampValidator";
    private static final String CERTIFICATE_VALIDATOR                           = "certificateValidator";
    private static final String SAML_VALIDATOR                                  = "samlAssertionValidator";

    /** The full class name of the usernameValidator */
    public static final String PASSWORD_VALIDATOR_CLS                           = "com.telrator.server.ws.policy.PasswordValidator";
    /**
     * Names the SAMLValidator class in this package.
     */
    public static final String SAML_VALIDATOR_CLS                               = "com.telrator.server.ws.policy.SAMLValidator";

    /** The full class name of the KeyStoreCallbackHandler */
    private static final String KEYSTORE_CALLBACK_HANDLER_CLS                   = "com.telrator.server.ws.policy.KeyStoreCallbackHandler";

    /** The full class name of the TrustStoreCallbackHandler */
    private static final String TRUSTSTORE_CALLBACK_HANDLER_CLS                 = "com.telrator.server.ws.policy.TrustStoreCallbackHandler";

    /**
     * Appends a KeyStore element carrying the alias from KeyStoreUtil and the key store handler
     * class name. It then appends a TrustStore element carrying only the trust store handler class
     * name. The handler classes are written as attribute text, so renaming them means changing the
     * constants too.
     */
    public static void issueKeyStoreAssertion(Document securityDoc)
    {
        // Lookup order is All in the 2004/09 namespace, then All in the W3C namespace, then the
        // root itself, so parentElem ends up non-null whenever the document has a root.
        Element parentElem  = DomUtils.getElement(securityDoc.getDocumentElement(), new QName(WSP_VER12_NS, ALL_ELEM_NAME ));
        if (parentElem == null) {
            parentElem  = DomUtils.getElement(securityDoc.getDocumentElement(), new QName(WSP_VER15_NS, ALL_ELEM_NAME ));
            if (parentElem == null) {
                parentElem = securityDoc.getDocumentElement();
            }
        }
        assert(parentElem != null);

        // KeyStore is appended before TrustStore, so they appear in that order among the parent's
        // children.
        Element keystoreElem = DomUtils.appendElement(parentElem, new QName(SUN_WSS_SECURITY_SERVER_POLICY_NS, KEYSTORE_ELEM_NAME ));
        DomUtils.addAttribute(keystoreElem, new QName(WSPP_NS, VISIBLILITY_ATTRIBUTE ), "private");
        DomUtils.addAttribute(keystoreElem, new QName(ALIAS_ATTRIBUTE ), KeyStoreUtil.getKeyStoreAlias());
        DomUtils.addAttribute(keystoreElem, new QName(CALLBACKHANDLER_ATTRIBUTE ), KEYSTORE_CALLBACK_HANDLER_CLS);

        Element truststoreElem = DomUtils.appendElement(parentElem, new QName(SUN_WSS_SECURITY_SERVER_POLICY_NS, TRUSTSTORE_ELEM_NAME ));
        DomUtils.addAttribute(truststoreElem, new QName(WSPP_NS, VISIBLILITY_ATTRIBUTE ), "private");
        DomUtils.addAttribute(truststoreElem, new QName(CALLBACKHANDLER_ATTRIBUTE ), TRUSTSTORE_CALLBACK_HANDLER_CLS);
    }

    /**
     * Appends one ValidatorConfiguration element with a Validator child for each argument that
     * StringUtil.isBlank rejects, in the fixed order username, timestamp, certificate, SAML. For
     * example, class names for username and SAML with null for the other two give two children,
     * named usernameValidator and samlAssertionValidator. If all four are blank, an empty
     * ValidatorConfiguration is still appended.
     */
    public static void issueValidator(Document securityDoc, String usernameValidator,
    		String timestampValidator,
    		String certificateValidator,
    		String samlValidator)
    {
        // Same parent lookup and fallback as in issueKeyStoreAssertion.
        Element parentElem  = DomUtils.getElement(securityDoc.getDocumentElement(), new QName(WSP_VER12_NS, ALL_ELEM_NAME ));
        if (parentElem == null) {
            parentElem  = DomUtils.getElement(securityDoc.getDocumentElement(), new QName(WSP_VER15_NS, ALL_ELEM_NAME ));
            if (parentElem == null) {
                parentElem = securityDoc.getDocumentElement();
            }
        }
        assert(parentElem != null);

        Element validatorConfigElem = DomUtils.appendElement(parentElem, new QName(SUN_WSS_SECURITY_SERVER_POLICY_NS, VALIDATOR_CONFIG_ELEM_NAME ));
        DomUtils.addAttribute(validatorConfigElem, new QName(WSPP_NS, VISIBLILITY_ATTRIBUTE ), "private");

        if (!StringUtil.isBlank(usernameValidator)){
	    	Element validatorElem = DomUtils.appendElement(validatorConfigElem, new QName(SUN_WSS_SECURITY_SERVER_POLICY_NS, VALIDATOR_ELEM_NAME ));
	    	DomUtils.addAttribute(validatorElem, new QName(NAME_ATTRIBUTE ), USER_NAME_VALIDATOR);
	    	DomUtils.addAttribute(validatorElem, new QName(CLASS_NAME_ATTRIBUTE ), usernameValidator);
        }
        
        if (!StringUtil.isBlank(timestampValidator)) {
            Element validatorElem = DomUtils.appendElement(validatorConfigElem, new QName(SUN_WSS_SECURITY_SERVER_POLICY_NS, VALIDATOR_ELEM_NAME ));
            DomUtils.addAttribute(validatorElem, new QName(NAME_ATTRIBUTE ), TIMESTAMP_VALIDATOR);
            DomUtils.addAttribute(validatorElem, new QName(CLASS_NAME_ATTRIBUTE ), timestampValidator);
        }

        if (!StringUtil.isBlank(certificateValidator)) {
            Element validatorElem = DomUtils.appendElement(validatorConfigElem, new QName(SUN_WSS_SECURITY_SERVER_POLICY_NS, VALIDATOR_ELEM_NAME ));
            DomUtils.addAttribute(validatorElem, new QName(NAME_ATTRIBUTE ), CERTIFICATE_VALIDATOR);
            DomUtils.addAttribute(validatorElem, new QName(CLASS_NAME_ATTRIBUTE ), certificateValidator );
        }

        if (!StringUtil.isBlank(samlValidator)) {
            Element validatorElem = DomUtils.appendElement(validatorConfigElem, new QName(SUN_WSS_SECURITY_SERVER_POLICY_NS, VALIDATOR_ELEM_NAME ));
            DomUtils.addAttribute(validatorElem, new QName(NAME_ATTRIBUTE ), SAML_VALIDATOR);
            DomUtils.addAttribute(validatorElem, new QName(CLASS_NAME_ATTRIBUTE ), samlValidator );
        }
    }

    /**
     * Sets a utility-namespace Id attribute on the document element; unlike the other methods it
     * does not look for All.
     */
    public static void issueWSUID(Document securityDoc, String name)
    {
        Element parentElem  = securityDoc.getDocumentElement();
        DomUtils.addAttribute(parentElem, new QName(WSS_UTILITY_NS, ID_ATTRIBUTE ), name);
    }
}
