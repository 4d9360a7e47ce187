package com.telrator.cdms.services.parser;

public class Delete extends IUDCommand {
}
