/*
 * Reads an HttpToken policy assertion into two flags that say whether HTTP basic and HTTP digest
 * authentication are requested.
 */
package com.telrator.server.ws.policy;

import com.telrator.common.logging.Logger;
import com.sun.xml.ws.policy.PolicyAssertion;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class HttpToken 
{
  private static final Logger logger = Logger.getLogger(HttpToken.class);
  private boolean httpBasicAuthentication = false;
  private boolean httpDigestAuthentication = false;
  
  private final static QName HTTP_BASIC_AUTHENTICATION = new QName(CompositePolicyValidator.NS_URI_COMPOSITE_SECURITY_POLICY, "HttpBasicAuthentication");
  private final static QName HTTP_DIGEST_AUTHENTICATION = new QName(CompositePolicyValidator.NS_URI_COMPOSITE_SECURITY_POLICY, "HttpDigestAuthentication");
      
  /**
   * Each nested parameter is checked by qualified name, and a match sets its flag, so both flags
   * may be true and repeats are harmless. Any other name is only logged as a warning. With no
   * parameters, both flags stay false.
   */
  public HttpToken(PolicyAssertion pa)
  {
      PolicyAssertion param;
      Iterator<PolicyAssertion> paramsInterator = pa.getParametersIterator();
      while (paramsInterator.hasNext()) 
      {
          param = paramsInterator.next();
          if(HTTP_BASIC_AUTHENTICATION.equals(param.getName()))
          {
              this.httpBasicAuthentication = true;
          }
          else if(HTTP_DIGEST_AUTHENTICATION.equals(param.getName()))
          {
              this.httpDigestAuthentication = true;
          }
          else 
          {
              // An unknown parameter does not fail construction.
              logger.warn("Not Supported Assertion: "+param.getName());
          }
      }
  }

  public boolean isHttpBasicAuthentication()
  {
      return httpBasicAuthentication;
  }
  
  public boolean isHttpDigestAuthentication()
  {
      return httpDigestAuthentication;
  }

}
