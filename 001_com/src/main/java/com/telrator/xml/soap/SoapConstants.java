/*
 * Qualified names of the SOAP 1.1 Envelope, Header and Body elements, all in the SOAP envelope
 * namespace.
 */
package com.telrator.xml.soap;

import javax.xml.namespace.QName;

public interface SoapConstants {

  QName Q_E_ENVELOPE = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
  QName Q_E_HEADER = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Header");
  QName Q_E_BODY = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Body");
}
