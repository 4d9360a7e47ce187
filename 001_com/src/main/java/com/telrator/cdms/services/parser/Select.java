package com.telrator.cdms.services.parser;

public class Select extends QueryExpression {
}
