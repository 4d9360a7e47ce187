package com.telrator.cdms.services.parser;

public class CollectColumnNonAggregateSelectableVisitor extends SelectableVisitor {
}
