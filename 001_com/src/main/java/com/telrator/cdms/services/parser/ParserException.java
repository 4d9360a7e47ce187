package com.telrator.cdms.services.parser;

public class ParserException extends com.telrator.common.CompositeException {
}
