package com.telrator.cdms.services.parser;

public class AlterTable extends DdlStatement {
}
