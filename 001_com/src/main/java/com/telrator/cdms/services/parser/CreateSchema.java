package com.telrator.cdms.services.parser;

public class CreateSchema extends DdlStatement {
}
