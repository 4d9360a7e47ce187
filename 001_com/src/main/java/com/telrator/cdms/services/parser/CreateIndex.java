package com.telrator.cdms.services.parser;

public class CreateIndex extends DdlStatement {
}
