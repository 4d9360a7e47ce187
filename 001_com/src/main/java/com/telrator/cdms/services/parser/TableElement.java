package com.telrator.cdms.services.parser;

/**
 * An element of CREATE TABLE: a column definition or a table constraint.
 */
public abstract class TableElement extends ParsedObject {
}
