package com.telrator.xml.html;

public class HtmlEscapedWriter {
}
