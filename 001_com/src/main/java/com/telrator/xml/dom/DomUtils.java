package com.telrator.xml.dom;

public class DomUtils {
}
