package com.telrator.xml;

public class XmlPrefixResolver {
}
