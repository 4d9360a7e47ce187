package com.telrator.cdms.services.parser;

public class DropIndex extends DropStatement {
}
