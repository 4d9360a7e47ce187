package com.telrator.cdms.services.parser;

public class QuestionLiteralBetweenCommandVisitor extends DefaultCommandVisitor {
}
