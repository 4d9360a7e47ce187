package com.telrator.xml;

public class SqlXmlUtil {
}
