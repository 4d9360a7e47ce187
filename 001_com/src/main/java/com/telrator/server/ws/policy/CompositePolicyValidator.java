/*
 * Tells the policy framework which custom assertion names from the composite security policy
 * namespace it accepts: HttpToken, NTLMToken and NegotiateToken. The same list is passed as both
 * the server-side and the client-side set.
 */
package com.telrator.server.ws.policy;

import com.sun.xml.ws.policy.spi.AbstractQNameValidator;

import java.util.ArrayList;

import javax.xml.namespace.QName;

public class CompositePolicyValidator extends AbstractQNameValidator 
{
    public final static String NS_URI_COMPOSITE_SECURITY_POLICY = "http://www.telrator.com/ws-securitypolicy";
    public final static QName HTTP_TOKEN = new QName(NS_URI_COMPOSITE_SECURITY_POLICY, "HttpToken");
    public final static QName NTLM_TOKEN = new QName(NS_URI_COMPOSITE_SECURITY_POLICY,"NTLMToken");
    public final static QName NEGOTIATE_TOKEN = new QName(NS_URI_COMPOSITE_SECURITY_POLICY,"NegotiateToken");
    
    private final static ArrayList<QName> supportedAssertions = new ArrayList<QName>(1);
    
    /**
     * Filled once when the class loads, before any validator is built.
     */
    static
    {
        supportedAssertions.add(HTTP_TOKEN);  
        supportedAssertions.add(NTLM_TOKEN);
        supportedAssertions.add(NEGOTIATE_TOKEN);
    }
    
    public CompositePolicyValidator()
    {
        super(supportedAssertions, supportedAssertions);
    }
}
