package com.telrator.xml;

public class SourceTextFomatter {
}
