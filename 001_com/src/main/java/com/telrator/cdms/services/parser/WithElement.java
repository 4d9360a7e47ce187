package com.telrator.cdms.services.parser;

public class WithElement extends ParsedObject {
}
