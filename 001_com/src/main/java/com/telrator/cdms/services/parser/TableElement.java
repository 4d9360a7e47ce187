package com.telrator.cdms.services.parser;

public abstract class TableElement extends ParsedObject {
}
