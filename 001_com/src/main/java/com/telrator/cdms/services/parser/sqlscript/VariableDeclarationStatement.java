package com.telrator.cdms.services.parser.sqlscript;

public class VariableDeclarationStatement extends DeclarationStatement {
}
