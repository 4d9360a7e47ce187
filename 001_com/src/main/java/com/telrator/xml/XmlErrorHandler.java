package com.telrator.xml;

public class XmlErrorHandler implements org.xml.sax.ErrorHandler {
}
