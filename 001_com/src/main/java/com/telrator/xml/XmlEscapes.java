package com.telrator.xml;

public class XmlEscapes {
}
