/*
 * Records which security intents a web-service binding asks for, and publishes the standard
 * intents under the cis namespace. Fluent setters turn flags on or off. Setting any flag to true,
 * or calling setDefaultOptions, marks intents as specified; until then each authentication getter
 * reports true, meaning every method is accepted. The transport-security and require-all getters,
 * and getAuthMethodFlags, read the raw fields and ignore that marker.
 */
package com.telrator.server.soa.deployment;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.tuscany.sca.policy.DefaultPolicyFactory;
import org.apache.tuscany.sca.policy.Intent;

public class WsBindingIntents
{

    private boolean transportLevelSecurity;
    private boolean basicAuthentication;
    private boolean wsseUsernameToken;
    private boolean ntlmAuthentication;
    private boolean negotiateAuthentication;
    private boolean requireAll;
    /**
     * Once set to true it never returns to false; setting a flag back to false leaves it true.
     */
    private boolean intentsSpecified = false;

    public static final String CIS_SCA_NAMESPACE = "http://www.telrator.com/xmlns/sca/1.0";
    public static final String CIS_SCA_PREFIX = "cis";

    public static final String TLS_INTENT = "transportLevelSecurity";
    public static final String BASIC_AUTH_INTENT = "basicAuthentication";
    public static final String WSSE_AUTH_INTENT = "wsseUsernameToken";
    public static final String NTLM_AUTH_INTENT = "ntlmAuthentication";
    public static final String NEGOTIATE_AUTH_INTENT = "negotiateAuthentication";
    public static final String ANY_AUTH_INTENT = "anyAuthenticationMethods";

    /**
     * The static block fills this with six intents; the list itself is public and mutable.
     */
    public static List<Intent> STANDARD_INTENTS = new ArrayList<Intent>();

    static {
        // Every standard intent constrains this SCA binding type in the OSOA namespace, so each of
        // them applies to bindings.
        QName bindingQName = new QName("http://www.osoa.org/xmlns/sca/1.0", "binding", "sca");

        DefaultPolicyFactory factory = new DefaultPolicyFactory();

        // Each intent follows the same steps: it is created, constrained to the binding QName,
        // named under the cis namespace and prefix, and added to the list.
        Intent tls = factory.createIntent();
        tls.getConstrains().add(bindingQName);
        tls.setName(new QName(CIS_SCA_NAMESPACE, TLS_INTENT, CIS_SCA_PREFIX));
        STANDARD_INTENTS.add(tls);

        Intent basicAuth = factory.createIntent();
        basicAuth.getConstrains().add(bindingQName);
        basicAuth.setName(new QName(CIS_SCA_NAMESPACE, BASIC_AUTH_INTENT, CIS_SCA_PREFIX));
        STANDARD_INTENTS.add(basicAuth);

        Intent wsseAuth = factory.createIntent();
        wsseAuth.getConstrains().add(bindingQName);
        wsseAuth.setName(new QName(CIS_SCA_NAMESPACE, WSSE_AUTH_INTENT, CIS_SCA_PREFIX));
        STANDARD_INTENTS.add(wsseAuth);

        Intent ntlmAuth = factory.createIntent();
        ntlmAuth.getConstrains().add(bindingQName);
        ntlmAuth.setName(new QName(CIS_SCA_NAMESPACE, NTLM_AUTH_INTENT, CIS_SCA_PREFIX));
        STANDARD_INTENTS.add(ntlmAuth);

        Intent negotiateAuth = factory.createIntent();
        negotiateAuth.getConstrains().add(bindingQName);
        negotiateAuth.setName(new QName(CIS_SCA_NAMESPACE, NEGOTIATE_AUTH_INTENT, CIS_SCA_PREFIX));
        STANDARD_INTENTS.add(negotiateAuth);

        Intent anyAuth = factory.createIntent();
        anyAuth.getConstrains().add(bindingQName);
        anyAuth.setName(new QName(CIS_SCA_NAMESPACE, ANY_AUTH_INTENT, CIS_SCA_PREFIX));
        STANDARD_INTENTS.add(anyAuth);
    }

    /**
     * Leaves intentsSpecified false, so a fresh instance reports every authentication method as
     * allowed while getAuthMethodFlags returns 0.
     */
    public WsBindingIntents()
    {
        this.transportLevelSecurity = false;
        this.basicAuthentication = false;
        this.ntlmAuthentication = false;
        this.negotiateAuthentication = false;
        this.wsseUsernameToken = false;
        this.requireAll = false;
    }

    /**
     * Marks intents as specified and enables all four authentication methods, without TLS or
     * require-all; getAuthMethodFlags then gives 1|8|32|64 = 105.
     */
    public void setDefaultOptions()
    {
        this.intentsSpecified = true;
        transportLevelSecurity = false;
        basicAuthentication = true;
        wsseUsernameToken = true;
        ntlmAuthentication = true;
        negotiateAuthentication = true;
        requireAll = false;
    }

    public boolean isTransportLevelSecurity()
    {
        return this.transportLevelSecurity;
    }

    public boolean isBasicAuthentication()
    {
        // Example: after only setNtlmAuthentication(true), this returns false, because the marker
        // is now set and basic authentication was never enabled.
        return !intentsSpecified || this.basicAuthentication;
    }

    public boolean isNtlmAuthentication()
    {
        return !intentsSpecified || this.ntlmAuthentication;
    }

    public boolean isNegotiateAuthentication()
    {
        return !intentsSpecified || this.negotiateAuthentication;
    }

    public boolean isWsseUsernameToken()
    {
        return !intentsSpecified || this.wsseUsernameToken;
    }

    public boolean isRequireAll()
    {
        return requireAll;
    }

    public WsBindingIntents setTransportLevelSecurity(boolean transportLevelSecurity)
    {
        this.transportLevelSecurity = transportLevelSecurity;
        // Even a transport-security-only request marks intents as specified, after which every
        // authentication getter returns false unless its own flag is set.
        intentsSpecified = intentsSpecified || transportLevelSecurity;
        return this;
    }

    public WsBindingIntents setBasicAuthentication(boolean basicAuthentication)
    {
        this.basicAuthentication = basicAuthentication;
        intentsSpecified = intentsSpecified || basicAuthentication;
        return this;
    }

    public WsBindingIntents setNtlmAuthentication(boolean ntlmAuthentication)
    {
        this.ntlmAuthentication = ntlmAuthentication;
        intentsSpecified = intentsSpecified || ntlmAuthentication;
        return this;
    }

    public WsBindingIntents setNegotiateAuthentication(boolean negotiateAuthentication)
    {
        this.negotiateAuthentication = negotiateAuthentication;
        intentsSpecified = intentsSpecified || negotiateAuthentication;
        return this;
    }

    public WsBindingIntents setWsseUsernameToken(boolean wsseUsernameToken)
    {
        this.wsseUsernameToken = wsseUsernameToken;
        intentsSpecified = intentsSpecified || wsseUsernameToken;
        return this;
    }

    public WsBindingIntents setRequireAll(boolean requireAll)
    {
        this.requireAll = requireAll;
        // Likewise, setRequireAll(true) on its own makes all four authentication getters return
        // false.
        intentsSpecified = intentsSpecified || requireAll;
        return this;
    }

    /** Bit flags of the enabled authentication methods: basic 1, wsse 8, ntlm 32, negotiate 64. */
    public int getAuthMethodFlags()
    {
        // Example: enabling basic and NTLM gives 1|32 = 33. The raw fields are used, so an
        // instance with no intents specified yields 0 even though its getters report true.
        return (basicAuthentication ? 1 : 0)
                    | (wsseUsernameToken ? 8 : 0)
                    | (ntlmAuthentication ? 32 : 0)
                    | (negotiateAuthentication ? 64 : 0);
    }
}
