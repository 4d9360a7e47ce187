package com.telrator.cdms.services.parser;

public class DataTypeQueryExpressionVisitor extends AbstractQueryExpressionVisitor {
}
