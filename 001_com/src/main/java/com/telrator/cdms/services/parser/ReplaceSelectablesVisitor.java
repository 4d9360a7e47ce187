package com.telrator.cdms.services.parser;

public class ReplaceSelectablesVisitor extends SelectableVisitor {
}
