package com.telrator.xml.xs;

public class XsInclude {
}
