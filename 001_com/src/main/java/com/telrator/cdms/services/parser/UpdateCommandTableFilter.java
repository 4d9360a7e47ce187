/*
 * Binds an update to its target table, columns, values and where clause, and refuses tables under
 * services/databases/system. The table name is checked twice: once as written, and once after
 * resolution for names that were unqualified. The table and each target column are resolved with
 * security temporarily set to 16. Values and the where clause are resolved against the same
 * one-table scope.
 */
package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;
import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;

public final class UpdateCommandTableFilter implements CommandFilter {

    /**
     * Asks the shared AuthorizationManager whether the connection effectively holds the privilege
     * on the resource id.
     */
    private boolean checkSecurity(final RepositoryConnection repoConn, final int securityObjectId, final int privilege) throws CompositeException {
        final AuthorizationManager am = AuthorizationManager.Provider.getInstance();
        return am.hasEffectiveResourcePrivilege(repoConn,securityObjectId,privilege);
    }

    @Override
    public void doFilter(final Command c, final Resolver resolver, final CommandChain chain) throws CompositeException  {
        final Update update = (Update)c;
        final Table table = update.getTable();

        // updates of system tables are not allowed
        final boolean hasSlashedName = table.hasSlashedName();
        // The three parts are compared case-insensitively, so SERVICES/Databases/system/t matches,
        // while names with fewer than three parts pass.
        if (hasSlashedName && table.getSlashedName().length >= 3 &&
                table.getSlashedName()[0].equalsIgnoreCase("services") &&
                table.getSlashedName()[1].equalsIgnoreCase("databases") &&
                table.getSlashedName()[2].equalsIgnoreCase("system") ) {
            throw new ParserRuntimeException(2909000, new Object[] { Integer.toString(c.getParsedLineNumber()), Integer.toString(c.getParsedColumnNumber()) });
        }

        // The one-element array is the resolution scope for the table and for every column, value
        // and where-clause reference below.
        final Table[] array = new Table[1]; array[0] = table;

        int oldSecurity = resolver.getTableSecurity();
        resolver.setTableSecurity(16);
        resolver.resolve(array);
        resolver.setTableSecurity(oldSecurity);

        // the resolved name may also point to a system table
        if (!hasSlashedName && table.getSlashedName().length >= 3 &&
                table.getSlashedName()[0].equalsIgnoreCase("services") &&
                table.getSlashedName()[1].equalsIgnoreCase("databases") &&
                table.getSlashedName()[2].equalsIgnoreCase("system") ) {
            throw new ParserRuntimeException(2909000, new Object[] { Integer.toString(c.getParsedLineNumber()), Integer.toString(c.getParsedColumnNumber()) });
        }


        final CollectColumnsSelectableVisitor visitor = new CollectColumnsSelectableVisitor();

        final int size = update.getColumnSize();
        for (int j=0; j<size; j++) {
            Column column = update.getColumn(j);
            
            oldSecurity = resolver.getColumnSecurity();
            resolver.setColumnSecurity(16);
            Selectable[] selectableArray = resolver.resolve(column, array, 0);
            // Resolving a target column must return the very same Column object. Any other result
            // means the name did not bind as a plain column of this table.
            if (column != selectableArray[0]) {
                Object[] objects = {column.getName(), Integer.valueOf(column.getParsedLineNumber()), Integer.valueOf(column.getParsedColumnNumber()) };
                throw new ParserException(2900650, objects);
            }
            resolver.setColumnSecurity(oldSecurity);

            final Selectable selectable = update.getValue(j);
            selectableArray = resolver.resolve(selectable, array, 0);
            // The resolved value replaces the parsed one, so later filters see the bound
            // expression.
            update.setValue(j, selectableArray[0]);
        }

        // Process where node and its subcomponents
        if (update.hasWhereNode()) {
            final WhereNode where = update.getWherenode();
            final ResolveWhereNodeVisitor whereVisitor = new ResolveWhereNodeVisitor(resolver,array);
            whereVisitor.visit(where);
            if (whereVisitor.hasError()) {
                throw whereVisitor.getException();
            }
        }

        chain.doFilter(c);
    }
}
