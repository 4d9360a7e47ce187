package com.telrator.cdms.services.parser;

/**
 * An aggregate with a KEEP (DENSE_RANK FIRST|LAST ORDER BY ...) clause.
 */
public interface KeepSpecification {

    int getKeepOrderBySize();

    Selectable getKeepOrderBySelectable(int j);
}
