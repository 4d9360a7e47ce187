package com.telrator.cdms.services.parser;

public class DropSchema extends DropStatement {
}
