package com.telrator.cdms.services.parser;

/**
 * An ordered-set aggregate written with WITHIN GROUP (ORDER BY ...), such as LISTAGG.
 */
public interface WithinGroup {

    boolean hasWithinGroupClause();

    int getWithinGroupMainArgumentsSize();

    Selectable getWithinGroupMainArg(int j);

    void addWithinGroupMainArg(Selectable s);
}
