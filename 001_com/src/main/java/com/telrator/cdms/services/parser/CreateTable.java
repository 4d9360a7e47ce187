package com.telrator.cdms.services.parser;

public class CreateTable extends DdlStatement {
}
