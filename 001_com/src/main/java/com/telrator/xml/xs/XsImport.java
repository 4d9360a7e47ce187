package com.telrator.xml.xs;

public class XsImport {
}
