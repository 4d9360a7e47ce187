package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * Turns a FROM list of several items into one tree of CROSS joins, left to right, so that the
 * join optimizer can work on one tree.
 */
public class NormalizeCrossJoinFilter implements CommandFilter {

    public void doFilter(Command command, Resolver resolver, CommandChain chain) throws CompositeException {
        Select select = (Select) command;
        int size = select.tableSize();
        if (size > 1) {
            TableRef tree = select.getTableRef(0);
            for (int j = 1; j < size; j++) {
                JoinedTable join = new JoinedTable(tree, "CROSS", select.getTableRef(j), null);
                join.setParsedPosition(select.getTableRef(j));
                tree = join;
            }
            select.removeAllTableRef();
            select.addTableRef(tree);
        }
        chain.doFilter(command);
    }
}
