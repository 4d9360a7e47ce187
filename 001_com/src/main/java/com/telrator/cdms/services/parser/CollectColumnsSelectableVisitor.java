package com.telrator.cdms.services.parser;

public class CollectColumnsSelectableVisitor extends SelectableVisitor {
}
