package com.telrator.cdms.services.parser;

public class CollectTableTableRefVisitor extends TableRefVisitor {
}
