package com.telrator.cdms.services.parser;

public class Update extends IUDCommand {
}
