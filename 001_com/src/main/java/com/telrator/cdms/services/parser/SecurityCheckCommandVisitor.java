/*
 * Walks a parsed command and throws ParserRuntimeException at the first column, table or stored
 * procedure that the repository connection lacks the privilege for, asking AuthorizationManager
 * each time. The statement visit methods set two shared codes, one for columns and one for tables.
 * They then hand each part of the command to an inner selectable visitor, which checks columns, or
 * to an inner table reference visitor, which checks joins, tables, derived tables and stored
 * procedures. The inner visitors read the codes only at check time, so whichever code is in force
 * decides the privilege asked for. Derived tables, WITH elements, INSERT queries and composite
 * views come back through this visitor. visitSelect saves and restores both codes, so an outer
 * statement's codes survive a nested query.
 */
package com.telrator.cdms.services.parser;

import com.telrator.server.repository.RepositoryConnection;
import com.telrator.server.security.AuthorizationManager;

import java.util.Iterator;
import java.util.List;

/**
 * Utility to perform security checks on a command.
 */
public class SecurityCheckCommandVisitor extends CommandVisitor {

    /**
     * Privilege code passed to hasEffectiveColumnPrivilege for every column checked; it starts at
     * 8, and each statement visit sets it before handing its parts on.
     */
    private int code = 8;
    /**
     * Privilege code passed to hasEffectiveResourcePrivilege for plain tables; DELETE, UPDATE and
     * INSERT set it to 64, 16 and 32 for their target table, and the other parts run with 8.
     */
    private int tableCode = 8;

    /**
     * Connection passed unchanged to every AuthorizationManager query made by the inner visitors.
     */
    private RepositoryConnection repoConn;

    public SecurityCheckCommandVisitor(RepositoryConnection repoConn) {
        this.repoConn = repoConn;
    }

    private int getCode() {
        return code;
    }
    private void setCode(int code) {
        this.code = code;
    }

    private int getTableCode() {
        return tableCode;
    }
    private void setTableCode(int tableCode) {
        this.tableCode = tableCode;
    }

    /**
     * Checks each column reached from a selectable; the instance initializer runs when this field
     * is built and hands the enclosing visitor to setDefaultWhereNodeVisitor before any visit
     * happens.
     */
    private SelectableVisitor visitor = new SelectableVisitor() {
        {
            // Note:  This is in an initializer
            setDefaultWhereNodeVisitor(SecurityCheckCommandVisitor.this);
        }

        @Override
        protected void visitColumn(Column column) {
            int id = column.getMetadataId();
            // A metadata id of -1 leaves nothing to check the column against, so it is let
            // through.
            if (id == -1) {
                return;
            }

            //not checking since SP columns come from nowhere
            if (column.getTableRef() instanceof StoredProcedure) {
                return;
            }

            if (column.getTableRef() instanceof Table) {
                //not checking since cursor columns have nowhere to check
                Table t = (Table) column.getTableRef();
                if (t.isCursor() ||
                    t.isWithExpression()) {
                    return;
                }
            }

            // The column is checked against the metadata id of its table or derived table; any
            // other kind of table ref reaches the IllegalStateException.
            AuthorizationManager am = AuthorizationManager.Provider.getInstance();
            int code = getCode();
            int tid;
            if (column.getTableRef() instanceof Table) {
                tid = ((Table)column.getTableRef()).getMetadataId();
            } else if (column.getTableRef() instanceof DerivedTable) {
                tid = ((DerivedTable)column.getTableRef()).getMetadataId();
            } else {
                throw new IllegalStateException("Unknown table ref type");
            }
            boolean bool = am.hasEffectiveColumnPrivilege(repoConn, tid, id, code);
            if (!bool) {
                //see if this is a column deny privilege?
                int errorCode = -1;
                // When the current code is not 8 but the column still passes with 8, the error is
                // chosen from the code with the 8 bit cleared; for example, 24 becomes 16 and
                // gives 2900550. Failing the check with 8 as well, or running with code 8, gives
                // 2900510.
                if (code != 8 &&
                    am.hasEffectiveColumnPrivilege(repoConn, tid, id, 8)) {
                    //this is only an issue if SELECT is still granted!
                    code = (~8) & code;
                    switch (code) {
                        case 16:
                            errorCode = 2900550;
                            break;

                        default:
                            break;
                    }
                } else {
                    //we only arrive here if there is no read access to the column!
                    errorCode = 2900510;
                }

                column.getTable();
                // Message arguments are the column name followed by its parsed line and column.
                Object[] objects = new Object[] {
                    column.getName(),
                    new Integer(column.getParsedLineNumber()), new Integer(column.getParsedColumnNumber())
                };
                throw new ParserRuntimeException(errorCode, objects);
            }
        }
    };

    /**
     * Checks the table references of a FROM list or of a DML target: join conditions, stored
     * procedures, plain tables and derived tables.
     */
    private TableRefVisitor tableVisitor = new TableRefVisitor() {
        @Override
        protected void visitJoinedTable(JoinedTable joinedTable) {
            if (joinedTable.hasSearchCondition()) {
                // The ON condition goes through the same where visitor used for WHERE clauses, so
                // its columns are checked with the current column code.
                visitor.getWhereVisitor().visit(joinedTable.getSearchCondition());
            }
        }

        @Override
        protected void visitStoredProcedure(StoredProcedure storedProcedure) {
            AuthorizationManager am = AuthorizationManager.Provider.getInstance();
            int id = storedProcedure.getMetadataId();
            // Stored procedures are checked with resource code 4 whatever the table code is, and a
            // failure gives error 2900710.
            int code = 4;
            boolean bool = am.hasEffectiveResourcePrivilege(repoConn, id, code);
            if (!bool) {
                String name = storedProcedure.getName();
                Object[] objects = new Object[] {
                    name,
                    new Integer(storedProcedure.getParsedLineNumber()), new Integer(storedProcedure.getParsedColumnNumber())
                };
                throw new ParserRuntimeException(2900710, objects);
            }
        }

        @Override
        protected void visitTable(Table table) {
            //not checking since cursor tables have nowhere to check
            //not checking WITH expressions since these have nowhere to go as well
            if (table.isCursor() || table.isWithExpression()) {
                return;
            }
            AuthorizationManager am = AuthorizationManager.Provider.getInstance();
            int id = table.getMetadataId();

            // Plain tables use the table code, not the column code.
            int code = getTableCode();

            boolean bool = am.hasEffectiveResourcePrivilege(repoConn, id, code);
            if (!bool) {
                // Example: a DELETE target checked with 64 that fails but still passes with 8
                // gives 2900460; for 16 the error is 2900450 and for 32 it is 2900455. Failing the
                // check with 8 as well gives 2900400.
                int errorCode = -1;
                //see if this is a table deny privilege?
                if (code != 8 &&
                    am.hasEffectiveResourcePrivilege(repoConn, id, 8)) {
                    //this is only an issue if SELECT is still granted!
                    switch (code) {
                        case 16:
                            errorCode = 2900450;
                            break;

                        case 32:
                            errorCode = 2900455;
                            break;

                        case 64:
                            errorCode = 2900460;
                            break;

                        default:
                            break;
                    }
                } else {
                    //we only arrive here if there is no read access to the table!
                    errorCode = 2900400;
                }

                // Message arguments are the table name followed by its parsed line and column.
                String tableS = table.getName();
                Object[] objects = new Object[] {
                    tableS,
                    new Integer(table.getParsedLineNumber()), new Integer(table.getParsedColumnNumber())
                };
                throw new ParserRuntimeException(errorCode, objects);
            }
        }

        @Override
        protected void visitDerivedTable(DerivedTable dt) {
            int code = getCode();
            //the subquery resets the code while it is visited, so restore it afterwards
            dt.getQueryExpression().accept(SecurityCheckCommandVisitor.this);
            setCode(code);
        }
    };

    @Override
    public void visitSelect(Select query) {
        //save the previous value for unions
        int oldCode = getCode();
        int oldTableCode = getTableCode();

        // Every part of a SELECT is checked with 8 for both columns and tables, whatever the
        // enclosing statement had set, for example for a subquery inside an UPDATE value.
        setCode(8);
        setTableCode(8);

        // WITH element queries are checked first, each one through accept on this visitor.
        if (query.hasWith()) {
            Iterator it = query.getWithList().iterator();
            while (it.hasNext()) {
                ((WithElement) it.next()).getExpression().accept(this);
            }
        }

        // The select list, FROM tables, WHERE, the timeseries partition and order, GROUP BY,
        // HAVING and ORDER BY are checked in that order, and the first failure throws and ends the
        // walk.
        Selectable[] selectables = query.getSelectables();
        for (int k = 0; k < selectables.length; ++k) {
            visitor.visit(selectables[k]);
        }

        WhereNodeVisitor whereVisitor = visitor.getWhereVisitor();

        for (int k = 0; k < query.tableSize(); ++k) {
            TableRef tr = query.getTableRef(k);
            tableVisitor.visit(tr);
        }
        if (query.hasWherenode()) {
            whereVisitor.visit(query.getWherenode());
        }

        if (query.hasTimeseriesClause()) {
            if (query.hasTimeseriesPartition()) {
                for (int j = 0; j < query.getTimeseriesPartitionSize(); ++j) {
                    query.getTimeseriesPartition(j).accept(visitor);
                }
            }

            query.getTimeseriesOrder().accept(visitor);
        }

        if (query.hasGroupBy()) {
            int size = query.getGroupBySize();
            for (int j = 0; j < size; ++j) {
                visitor.visit(query.getGroupBySelectable(j));
            }
        }

        if (query.hasHavingnode()) {
            whereVisitor.visit(query.getHavingnode());
        }
        if (query.hasOrderBy()) {
            int size = query.getOrderBySize();
            for (int j = 0; j < size; ++j) {
                Selectable s = query.getOrderBySelectable(j);
                visitor.visit(s);
            }
        }

        // Restoring hands the saved codes back to whatever statement or union branch surrounds
        // this SELECT.
        setCode( oldCode );
        setTableCode( oldTableCode );
    }

    @Override
    public void visitNonJoinQueryExpression(NonJoinQueryExpression query) {
        // No codes are set here, so the WITH list, both branches and the combined ORDER BY start
        // under whatever codes are in force when this is reached.
        if (query.hasWith()) {
            Iterator it = query.getWithList().iterator();
            while (it.hasNext()) {
                ((WithElement) it.next()).getExpression().accept(this);
            }
        }

        query.getLeft().accept(this);
        query.getRight().accept(this);
        if (query.hasOrderBy()) {
            int size = query.getOrderBySize();
            for (int j = 0; j < size; ++j) {
                Selectable s = query.getOrderBySelectable(j);
                visitor.visit(s);
            }
        }
    }

    @Override
    public void visitDelete(Delete delete) {
        // The DELETE target is checked with resource code 64; the WHERE clause and any composite
        // view are then checked with 8.
        setTableCode(64);
        tableVisitor.visit(delete.getTable());

        setCode(8);
        setTableCode(8);
        if (delete.hasWhereNode()) {
            visitor.getWhereVisitor().visit(delete.getWherenode());
        }

        if (delete.hasCompositeView()) {
            delete.getCompositeView().accept(this);
        }
    }

    @Override
    public void visitUpdate(Update update) {
        setTableCode(16);
        tableVisitor.visit(update.getTable());
        // Each SET pair is checked in two steps: the target column with code 16, then its value
        // expression with 8, so a value may read columns that cannot be updated.
        for (int j=0,sz=update.getColumnSize(); j<sz; ++j) {
            setTableCode(16);
            setCode(16);
            Column c = update.getColumn(j);
            visitor.visit(c);

            setTableCode(8);
            setCode(8);
            Selectable s = update.getValue(j);
            visitor.visit(s);
        }

        // Both codes go back to 8 after the loop, so the WHERE clause and the composite view get
        // read checks even when there are no SET columns.
        setTableCode(8);
        setCode(8);
        if (update.hasWhereNode()) {
            visitor.getWhereVisitor().visit(update.getWherenode());
        }

        if (update.hasCompositeView()) {
            update.getCompositeView().accept(this);
        }
    }

    @Override
    public void visitInsert(Insert insert) {
        // The INSERT target needs resource code 32, while each listed column is checked only with
        // column code 8.
        setTableCode(32);
        tableVisitor.visit(insert.getTable());

        setCode(8);
        if (insert.hasColumns()) {
            Iterator i = insert.getColumns().iterator();
            while (i.hasNext()) {
                Column c = (Column) i.next();
                visitor.visit( c );
            }
        }

        // The table code returns to 8 before the source is checked: either the query expression,
        // or every item of every VALUES row; with a DEFAULT VALUES clause nothing more is checked
        // here.
        setTableCode(8);
        if (insert.hasQueryExpression()) {
            insert.getQueryExpression().accept(this);
        } else if (!insert.isHasDefaultValuesClause()) {
            Iterator rows = insert.getValues().iterator();
            while (rows.hasNext()) {
                Iterator i = ((List) rows.next()).iterator();
                while (i.hasNext()) {
                    Selectable s = (Selectable) i.next();
                    visitor.visit( s );
                }
            }
        }

        // Any composite view is visited last, after the target and source checks.
        if (insert.hasCompositeView()) {
            insert.getCompositeView().accept(this);
        }
    }
}
