package com.telrator.cdms.services.parser;

public abstract class AbstractASTVisitor {
}
