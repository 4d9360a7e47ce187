package com.telrator.xml;

public class XmlEntityResolver {
}
