package com.telrator.cdms.services.parser;

public class UniquePrimaryKeyConstraint extends TableElement {
}
