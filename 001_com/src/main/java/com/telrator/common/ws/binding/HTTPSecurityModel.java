/*
 * Holds two enum sets that JAXB stores as text through the nested adapters, each of which
 * delegates to the enum's own marshal and unmarshal.
 */
package com.telrator.common.ws.binding;

import java.util.EnumSet;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The HTTP authentication schemes and the transport security of a port.
 */
public class HTTPSecurityModel {

  /**
   * Both sets start empty, so a document that lacks the value leaves an empty set rather than
   * null; the set {DIGEST, BASIC} is stored as "BASIC DIGEST", in declaration order.
   */
  @XmlJavaTypeAdapter(AuthSchemesAdapter.class)
  private EnumSet<HTTPAuthScheme> authSchemes = EnumSet.noneOf(HTTPAuthScheme.class);

  @XmlJavaTypeAdapter(TransportSecurityAdapter.class)
  private EnumSet<HTTPTransportSecurity> transportSecurity = EnumSet.noneOf(HTTPTransportSecurity.class);

  public EnumSet<HTTPAuthScheme> getAuthSchemes() {
    return authSchemes;
  }

  public void setAuthSchemes(EnumSet<HTTPAuthScheme> authSchemes) {
    this.authSchemes = authSchemes;
  }

  public EnumSet<HTTPTransportSecurity> getTransportSecurity() {
    return transportSecurity;
  }

  public void setTransportSecurity(EnumSet<HTTPTransportSecurity> transportSecurity) {
    this.transportSecurity = transportSecurity;
  }

  public static class AuthSchemesAdapter extends XmlAdapter<String, EnumSet<HTTPAuthScheme>> {
    @Override
    public EnumSet<HTTPAuthScheme> unmarshal(String text) {
      // A name that is not a constant makes valueOf throw IllegalArgumentException.
      return HTTPAuthScheme.unmarshal(text);
    }

    @Override
    public String marshal(EnumSet<HTTPAuthScheme> schemes) {
      // A null set is stored as an empty string.
      return HTTPAuthScheme.marshal(schemes);
    }
  }

  public static class TransportSecurityAdapter extends XmlAdapter<String, EnumSet<HTTPTransportSecurity>> {
    @Override
    public EnumSet<HTTPTransportSecurity> unmarshal(String text) {
      // Runs of whitespace between names are allowed, so " ENABLED  REQUIRED " reads as two
      // values.
      return HTTPTransportSecurity.unmarshal(text);
    }

    @Override
    public String marshal(EnumSet<HTTPTransportSecurity> security) {
      return HTTPTransportSecurity.marshal(security);
    }
  }
}
