/*
 * Checks that HttpsWSDLFilter serves a WSDL asked for over https with its soap:address rewritten
 * to https, here from port 9400 to 9402, and passes plain http requests to the chain untouched.
 * Requests, responses and the filter config are proxies built by stub that answer by method name.
 * Whatever the filter writes lands in a byte array through a ServletOutputStream that copies each
 * byte.
 */
package com.telrator.server.soa.deployment;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

public class HttpsWSDLFilterTest {

  private static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'"
      + " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:tns='urn:t' targetNamespace='urn:t'>"
      + "<service name='S'><port name='P' binding='tns:B'>"
      + "<soap:address location='http://example.com:9400/services/S'/></port></service></definitions>";

  /**
   * Every call on the proxy returns the entry for the method's name, whatever its arguments, and
   * null when there is none; a primitive return type with no entry would throw
   * NullPointerException on unboxing.
   */
  @SuppressWarnings("unchecked")
  private static <T> T stub(Class<T> type, Map<String, Object> answers) {
    return (T) Proxy.newProxyInstance(HttpsWSDLFilterTest.class.getClassLoader(), new Class<?>[] {type},
        (p, m, args) -> answers.get(m.getName()));
  }

  @Test
  public void wsdlAskedForOverHttpsGetsHttpsAddresses() throws Exception {
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    ServletOutputStream out = new ServletOutputStream() {
      public void write(int b) {
        sent.write(b);
      }
    };
    // Only getOutputStream is answered, so the chain's getWriter call would get null from this
    // stub; the first test passing shows the filter gives the chain a response of its own.
    HttpServletResponse response = stub(HttpServletResponse.class, Map.of("getOutputStream", out));
    HttpsWSDLFilter filter = new HttpsWSDLFilter();
    filter.init(stub(FilterConfig.class, Map.of()));

    HttpServletRequest https = stub(HttpServletRequest.class,
        Map.of("getScheme", "https", "getQueryString", "wsdl", "getServletPath", "/services/S"));
    FilterChain service = (req, resp) -> {
      PrintWriter w = resp.getWriter();
      w.print(WSDL);
      w.flush();
    };
    filter.doFilter(https, response, service);
    String wsdl = sent.toString("UTF-8");
    // The input used single quotes and port 9400, while the expected text has double quotes, so
    // the WSDL comes out serialized again.
    assertTrue(wsdl.contains("location=\"https://example.com:9402/services/S\""), wsdl);

    HttpServletRequest http = stub(HttpServletRequest.class,
        Map.of("getScheme", "http", "getQueryString", "wsdl", "getServletPath", "/services/S"));
    ServletResponse[] passed = new ServletResponse[1];
    // The http request must reach the chain with the very response object given to the filter, not
    // a wrapper.
    filter.doFilter(http, response, (req, resp) -> passed[0] = resp);
    assertSame(response, passed[0]);
  }

  @Test
  public void wsdlOfAServiceThatClosesItsStreamIsSent() throws Exception {
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    ServletOutputStream out = new ServletOutputStream() {
      public void write(int b) {
        sent.write(b);
      }
    };
    HttpsWSDLFilter filter = new HttpsWSDLFilter();
    filter.init(stub(FilterConfig.class, Map.of()));
    HttpServletRequest https = stub(HttpServletRequest.class,
        Map.of("getScheme", "https", "getQueryString", "wsdl", "getServletPath", "/services/S"));
    filter.doFilter(https, stub(HttpServletResponse.class, Map.of("getOutputStream", out)), (req, resp) -> {
      ServletOutputStream o = resp.getOutputStream();
      o.write(WSDL.getBytes("UTF-8"));
      // Closing the stream before the filter has rewritten anything must still let the rewritten
      // WSDL reach the real output stream.
      o.close();
    });
    assertTrue(sent.toString("UTF-8").contains("location=\"https://example.com:9402/services/S\""), sent.toString("UTF-8"));
  }
}
