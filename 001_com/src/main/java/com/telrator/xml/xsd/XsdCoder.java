package com.telrator.xml.xsd;

public class XsdCoder {
}
