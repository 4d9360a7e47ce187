package com.telrator.xml;

public class StringReaderFactory {
}
