package com.telrator.cdms.services.parser.sqlscript;

public class CursorDeclarationStatement extends DeclarationStatement {
}
