package com.telrator.cdms.services.parser;

public class CollectColumnsWhereNodeVisitor extends WhereNodeVisitor {
}
