package com.telrator.cdms.services.parser;

public class UseSource extends DdlStatement {
}
