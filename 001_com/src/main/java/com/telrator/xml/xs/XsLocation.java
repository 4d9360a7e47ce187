package com.telrator.xml.xs;

public class XsLocation {
}
