package com.telrator.xml.util;

public class WSDLSchemaExtractor {
}
