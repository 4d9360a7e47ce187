package com.telrator.cdms.services.parser;

public class ParserRuntimeException extends com.telrator.common.CompositeRuntimeException {
}
