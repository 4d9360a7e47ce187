package com.telrator.xml.util;

public class CompositeXmlStreamReader2 {
}
