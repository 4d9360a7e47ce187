package com.telrator.cdms.services.parser.sqlscript;

public class TypeDeclarationStatement extends DeclarationStatement {
}
