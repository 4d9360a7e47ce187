package com.telrator.cdms.services.parser;

public class QuestionLiteralCollectorCommandVisitor extends DefaultCommandVisitor {
}
