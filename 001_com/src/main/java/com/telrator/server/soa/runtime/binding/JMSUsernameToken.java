/*
 * Holds a JMS login and encrypted password and converts them to and from the Basic form: Basic
 * followed by the Base64 of login:password, with the password in clear. Parsing encrypts the
 * password through EncryptionManager and getPassword decrypts it, so only the encrypted form is
 * kept. The token can also be read from, or written to, an Authorization processing instruction on
 * the XML document that owns a given element.
 */
package com.telrator.server.soa.runtime.binding;

import com.telrator.common.Base64;
import com.telrator.common.security.CompositeSecurityException;
import com.telrator.common.security.EncryptionManager;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMProcessingInstruction;

public class JMSUsernameToken implements IJMSUsernameToken
{
    private String login;
    private String encryptedPassword;

    public JMSUsernameToken(String login, String encryptedPassword)
    {
        this.login = login;
        this.encryptedPassword = encryptedPassword;
    }
    
    public JMSUsernameToken(OMElement elem) throws CompositeSecurityException
    {
        // walk up to the owning document
        OMContainer node = elem.getParent();
        // Climbs through OMNode parents. A container that is not an OMNode ends the walk with
        // null, as does reaching the top without finding a document.
        while (node != null && !(node instanceof OMDocument)) {
            node = (node instanceof OMNode) ? ((OMNode)node).getParent() : null;
        }
        if (node != null) {
            for (Iterator it = ((OMDocument)node).getChildren(); it.hasNext();) {
                Object o = it.next();
                // Only the first Authorization instruction is read; with none, or with no
                // document, login and password stay null.
                if ((o instanceof OMProcessingInstruction) && "Authorization".equals(((OMProcessingInstruction)o).getTarget())) {
                    constructFromBasicString(((OMProcessingInstruction)o).getValue());
                    break;
                }
            }
        }
    }
    
    public JMSUsernameToken(String basicString) throws CompositeSecurityException
    {
        constructFromBasicString(basicString);
    }

    @Override
    public String getLogin() 
    {
        return login;
    }

    @Override
    public String getEncryptedPassword() 
    {
        return encryptedPassword;
    }
    
    @Override
    public String getPassword() throws CompositeSecurityException 
    {
            String password = "";
            
            // The password is empty unless both the login and the encrypted password are
            // non-empty; only then is decryption attempted.
            if (login != null && login.length() > 0) {
                    if (encryptedPassword != null && encryptedPassword.length() > 0) {
                            password = EncryptionManager.decrypt(encryptedPassword);
                    }
                    else {
                            password = "";
                    }
            }
            else {
                    password = "";
            }
            return password;
    }

    @Override
    public boolean isValid() 
    {
        return (login != null && login.length()>0);
    }
    
    @Override
    public String toBasicString() throws CompositeSecurityException
    {
        // Bytes come from the platform default charset, matching the decoding in
        // constructFromBasicString. Example: login alice and password pw give Basic plus the
        // Base64 of alice:pw.
        return isValid() ? "Basic " + Base64.byteArrayToBase64((getLogin() + ":" + getPassword()).getBytes()) : "";
    }
    
    @Override
    public void toOMElement(OMElement elem) throws CompositeSecurityException
    {
        // walk up to the owning document
        OMContainer node = elem.getParent();
        while (node != null && !(node instanceof OMDocument)) {
            node = (node instanceof OMNode) ? ((OMNode)node).getParent() : null;
        }
        // The factory call adds the instruction under the document itself. A token without a login
        // writes an empty value, which reading back ignores because it lacks the Basic prefix.
        if (node != null) {
            ((OMDocument)node).getOMFactory().createOMProcessingInstruction(node, "Authorization", toBasicString());
        }
    }
    
    @Override
    public void constructFromBasicString(String s) throws CompositeSecurityException 
    {
        // A null string, or one without the Basic prefix, leaves the token unchanged.
        if (s != null && s.startsWith("Basic ")) {
            byte[] bytes = Base64.base64ToByteArray(s.substring(6));
            StringTokenizer tok = new StringTokenizer(new String(bytes), ":");
            if (tok.hasMoreTokens())
                this.login = tok.nextToken();
            // nextToken with an empty delimiter set returns the rest of the string, still starting
            // with the colon, which substring(1) drops. So alice:p:w yields login alice and
            // password p:w before encryption.
            if (tok.hasMoreTokens())
                this.encryptedPassword = EncryptionManager.encrypt(tok.nextToken("").substring(1));
        }
    }
}
