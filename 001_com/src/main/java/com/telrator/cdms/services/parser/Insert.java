package com.telrator.cdms.services.parser;

public class Insert extends IUDCommand {
}
