/*
 * Turns the WS-Policy attached to a deployed endpoint into HTTP port security. getInstance finds
 * the endpoint by its context plus path, scans the endpoint's policy map for an HTTPS transport
 * token, an HTTP token, and NTLM or Negotiate assertions, and builds the token-scheme list from
 * what it finds. The returned instance derives TLS, mutual TLS and token-auth answers from those
 * findings; each helper reads only the effective policy of the first endpoint scope key. Arguments
 * other than a single WsCallContext yield null.
 */
package com.telrator.server.security.authenticator.spi.http;

import com.telrator.common.services.GeneralServices;
import com.telrator.server.security.authenticator.token.TokenScheme;
import com.telrator.server.security.http.HttpPortSecurity;
import com.telrator.server.ws.WSDeploymentManager;
import com.telrator.server.ws.boot.CompositeEndpointImpl;
import com.telrator.server.ws.policy.CompositePolicyValidator;
import com.telrator.server.ws.policy.HttpToken;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.policy.AssertionSet;
import com.sun.xml.ws.policy.Policy;
import com.sun.xml.ws.policy.PolicyAssertion;
import com.sun.xml.ws.policy.PolicyMap;
import com.sun.xml.ws.security.impl.policy.HttpsToken;
import com.sun.xml.ws.security.impl.policy.TransportBinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Derives the HTTP port security of a deployed endpoint from its WS-Policy.
 */
public class WSPolicyHttpPortSecurityProvider implements GeneralServices.ServiceProvider<HttpPortSecurity> {

    @Override
    public HttpPortSecurity getInstance(Object... argv) throws Exception {
        if (argv.length == 1 && argv[0] instanceof WsCallContext) {
            WsCallContext callCtx = (WsCallContext) argv[0];
            WSDeploymentManager deploymentManager = WSDeploymentManager.Provider.getInstance();
            // The lookup key is the context string followed directly by the path, e.g. "/ws" and
            // "/orders" give "/ws/orders"; the result is cast to CompositeEndpointImpl.
            CompositeEndpointImpl endpoint = (CompositeEndpointImpl) deploymentManager.getEndpoint(
                  callCtx.getWsContext() + callCtx.getWsPath());
           
            final WSEndpoint wsEndpoint = endpoint.getWSEndpoint();
            
            // The policy map is walked four times, once per helper; each helper returns null or
            // false when the map is null or empty.
            final HttpsToken hst = getHttpsToken(wsEndpoint.getPolicyMap());
            final HttpToken ht = getHttpToken(wsEndpoint.getPolicyMap());
            final boolean ntlm = containNTLMToken(wsEndpoint.getPolicyMap());
            final boolean negotiate = containNegotiateToken(wsEndpoint.getPolicyMap());
            
            final List<TokenScheme> tokenAuthSchemes = new ArrayList<TokenScheme>();
            // BASIC and DIGEST count if either the HTTP token or the HTTPS token asks for them, so
            // each is added at most once; NTLM and NEGOTIATE come from their own assertions.
            if((ht!=null && ht.isHttpBasicAuthentication()) ||
                  (hst!=null && hst.isHttpBasicAuthentication())) {
               tokenAuthSchemes.add(TokenScheme.HTTP_BASIC);
            }
            if((ht!=null && ht.isHttpDigestAuthentication()) ||
                  (hst!=null && hst.isHttpDigestAuthentication())) {
               tokenAuthSchemes.add(TokenScheme.HTTP_DIGEST);
            }
            if(ntlm) {
               tokenAuthSchemes.add(TokenScheme.NTLM);
            }
            if(negotiate) {
               tokenAuthSchemes.add(TokenScheme.NEGOTIATE);
            }
            
            return new HttpPortSecurity() {
               public boolean allowsSoapAuth() {
                  return false;
               }
               
               public boolean allowsTokenScheme(String scheme) {
                  for (TokenScheme ts : tokenAuthSchemes) {
                      if (ts.getLabel().equalsIgnoreCase(scheme)) {
                         return true;
                      }
                  }
                  return false;
               }
               
               public boolean errorsAreSoapFaults() {
                  return false;
               }
               
               public List<TokenScheme> getTokenSchemes() {
                  return tokenAuthSchemes;
               }
               
               public boolean requiresMutualTLS() {
                  // Client certificates are judged only from the HTTPS token; without one mutual
                  // TLS is not required.
                  return hst!=null?hst.isRequireClientCertificate():false;
               }
               
               public boolean requiresSoapAuth() {
                  return false;
               }
               
               public boolean requiresTLS() {
                  // An HTTPS token both requires and allows TLS; absent one, TLS is neither
                  // required nor allowed, so allowsTLS always equals requiresTLS here.
                  return hst!=null;
               }
               
               public boolean allowsTLS() {
                  return hst!=null;
               }
               
               public boolean requiresTokenAuth() {
                  // Any scheme found in the policy makes token auth mandatory, and anonymous
                  // access is still reported as allowed below.
                  return !tokenAuthSchemes.isEmpty();
               }
               
               public void removeTokenScheme(String scheme) {
                  for (TokenScheme ts : tokenAuthSchemes) {
                     if (ts.getLabel().equalsIgnoreCase(scheme)) {
                        // Return right after removal so the for-each iterator is not advanced over
                        // the modified list.
                        tokenAuthSchemes.remove(ts);
                        return;
                     }
                  }
               }
               
               public boolean allowAnonymous() {
                  return true;
               }
               
               public boolean allowWSPolicy() {
                  // Re-reads the endpoint's policy map on each call rather than using the values
                  // captured above.
                  return wsEndpoint.getPolicyMap()!=null && !wsEndpoint.getPolicyMap().isEmpty();
               }
            };
        }
        return null;
    }
    
    
    /**
     * Returns the transport token of the first TransportBinding assertion found, cast to
     * HttpsToken, or null when the map is null or empty, has no endpoint keys, or holds no
     * transport binding. Public and static, unlike the other helpers.
     */
    public static HttpsToken getHttpsToken(PolicyMap policyMap) throws Exception{
       if(policyMap!=null && !policyMap.isEmpty()) {
          Collection keys = policyMap.getAllEndpointScopeKeys();
          if(keys!=null && !keys.isEmpty()) {
             // Only the first endpoint scope key in the collection's iteration order is consulted,
             // so policies on further endpoints in the map are ignored.
             Policy policy = policyMap.getEndpointEffectivePolicy(
                   policyMap.getAllEndpointScopeKeys().iterator().next());
             // Each AssertionSet is one policy alternative; alternatives are searched in order and
             // the first match in any of them wins.
             Iterator<AssertionSet> it = policy.iterator();
             while(it!=null && it.hasNext()) {
                AssertionSet as = it.next();
                if(as!=null){
                   for (Iterator<PolicyAssertion> itpa = as.iterator(); itpa.hasNext();) {
                      PolicyAssertion pa = itpa.next();
                      if((Object)pa instanceof TransportBinding) {
                         TransportBinding tb = (TransportBinding)(Object)pa;
                         return (HttpsToken)(Object)tb.getTransportToken();
                      }
                   }
                }
             }
          }
       }
       return null;
    }
    
    /**
     * Wraps the first assertion whose name equals CompositePolicyValidator.HTTP_TOKEN in a
     * HttpToken, searching the same policy as getHttpsToken; null when none matches.
     */
    private HttpToken getHttpToken(PolicyMap policyMap) throws Exception{
      if(policyMap!=null && !policyMap.isEmpty()) {
         Collection keys = policyMap.getAllEndpointScopeKeys();
         if(keys!=null && !keys.isEmpty()) {
            Policy policy = policyMap.getEndpointEffectivePolicy(
                  policyMap.getAllEndpointScopeKeys().iterator().next());
            Iterator<AssertionSet> it = policy.iterator();
            while(it!=null && it.hasNext()) {
               AssertionSet as = it.next();
               if(as!=null){
                  for (Iterator<PolicyAssertion> itpa = as.iterator(); itpa.hasNext();) {
                     PolicyAssertion pa = itpa.next();
                     // Matching is by name, not by type, unlike the TransportBinding check in
                     // getHttpsToken.
                     if(pa.getName().equals(CompositePolicyValidator.HTTP_TOKEN)) {
                        return new HttpToken(pa);
                     }
                  }
               }
            }
         }
      }
      return null;
   }
    
    /**
     * True when any alternative of the first endpoint's effective policy holds an assertion named
     * as the NTLM token.
     */
    private boolean containNTLMToken(PolicyMap policyMap) throws Exception{
       if(policyMap!=null && !policyMap.isEmpty()) {
          Collection keys = policyMap.getAllEndpointScopeKeys();
          if(keys!=null && !keys.isEmpty()) {
             Policy policy = policyMap.getEndpointEffectivePolicy(
                   policyMap.getAllEndpointScopeKeys().iterator().next());
             Iterator<AssertionSet> it = policy.iterator();
             while(it!=null && it.hasNext()) {
                AssertionSet as = it.next();
                if(as!=null){
                   for (Iterator<PolicyAssertion> itpa = as.iterator(); itpa.hasNext();) {
                      PolicyAssertion pa = itpa.next();
                      if(pa.getName().equals(CompositePolicyValidator.NTLM_TOKEN)) {
                         return true;
                      }
                   }
                }
             }
          }
       }
       return false;
    }
    
    /**
     * Same walk as containNTLMToken, matching the Negotiate token name instead.
     */
    private boolean containNegotiateToken(PolicyMap policyMap) throws Exception{
       if(policyMap!=null && !policyMap.isEmpty()) {
          Collection keys = policyMap.getAllEndpointScopeKeys();
          if(keys!=null && !keys.isEmpty()) {
             Policy policy = policyMap.getEndpointEffectivePolicy(
                   policyMap.getAllEndpointScopeKeys().iterator().next());
             Iterator<AssertionSet> it = policy.iterator();
             while(it!=null && it.hasNext()) {
                AssertionSet as = it.next();
                if(as!=null){
                   for (Iterator<PolicyAssertion> itpa = as.iterator(); itpa.hasNext();) {
                      PolicyAssertion pa = itpa.next();
                      if(pa.getName().equals(CompositePolicyValidator.NEGOTIATE_TOKEN)) {
                         return true;
                      }
                   }
                }
             }
          }
       }
       return false;
    }
}
