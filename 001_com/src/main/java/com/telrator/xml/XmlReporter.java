package com.telrator.xml;

public class XmlReporter {
}
