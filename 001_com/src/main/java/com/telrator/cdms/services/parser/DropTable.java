package com.telrator.cdms.services.parser;

public class DropTable extends DropStatement {
}
