package com.telrator.cdms.services.parser;

public class ColumnDefinition extends TableElement {
}
