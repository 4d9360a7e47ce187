/*
 * Filter chain for ALTER TABLE that runs the validating AlterTableFilter and then the DDL end
 * filter, both shared static instances.
 */
package com.telrator.cdms.services.parser;

public class AlterTableChain extends CommandChain {
    private final static CommandFilter ALTER_FILTER = new AlterTableFilter();

    private final static CommandFilter END_FILTER = new DdlEndFilter();

    public AlterTableChain(int mode) {
        /* you must have a resolver fully qualified */
        addFilter(ALTER_FILTER);
        addFilter(END_FILTER);
    }
}
