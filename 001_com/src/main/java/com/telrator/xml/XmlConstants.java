package com.telrator.xml;

public interface XmlConstants {
}
