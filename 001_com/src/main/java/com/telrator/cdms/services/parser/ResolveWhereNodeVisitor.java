package com.telrator.cdms.services.parser;

public class ResolveWhereNodeVisitor extends WhereNodeVisitor {
}
