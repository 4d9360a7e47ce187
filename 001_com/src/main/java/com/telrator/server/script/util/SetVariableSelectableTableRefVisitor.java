package com.telrator.server.script.util;

import com.telrator.cdms.services.parser.DerivedTable;
import com.telrator.cdms.services.parser.JoinedTable;
import com.telrator.cdms.services.parser.QueryExpressionVisitor;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.StoredProcedure;
import com.telrator.cdms.services.parser.Table;
import com.telrator.cdms.services.parser.TableRefVisitor;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.common.script.ScriptException;
import com.telrator.data.Value;

/**
 * TableRefVisitor that sets the values of the variables used in table references.
 */
public class SetVariableSelectableTableRefVisitor extends TableRefVisitor {
    SetVariableSelectableWhereNodeVisitor whereVisitor;
    QueryExpressionVisitor selectVisitor;

    /**
     * Constructs the visitor.
     */
    public SetVariableSelectableTableRefVisitor () {
    }


    //
    // Protected Methods
    //
    protected void visitDerivedTable (DerivedTable dt) {
        // The derived table's query is walked by selectVisitor, which the creator must assign
        // before any visit because no constructor sets it.
        dt.getQueryExpression().accept(selectVisitor);
    }

    @Override
    protected void visitJoinedTable (JoinedTable joinedTable) {
        // A join without a search condition has no variables of its own to set.
        if (joinedTable.hasSearchCondition()) {
            whereVisitor.visit(joinedTable.getSearchCondition());
        }
    }

    protected void visitStoredProcedure(StoredProcedure storedProcedure) {
        int size = storedProcedure.argSize();
        for(int j=0;j<size;j++) {
            Selectable s = storedProcedure.getSelectable(j);
            // Stored procedure arguments go through the where visitor's selectable visitor, so
            // whereVisitor and its selectableVisitor must be wired before visiting.
            whereVisitor.selectableVisitor.visit(s);
        }
    }

    /**
     * Visits each table and when the table is the result of calling a CURSOR VARIABLE
     * set the value of the table result set
     */
    protected void visitTable(Table table) {

        // Only cursor tables take a value. Other tables are left as they are.
        if(!table.isCursor()) {
            return;
        }

        VariableSelectable v = table.getCursor();

        // note you must be an integer if not the first index
        Value value = whereVisitor.selectableVisitor.array[v.getRootIndex()];
        for(int i=1;i<v.getNumIndexes();i++) {
            // Each nested step needs a non-null parent. Otherwise ScriptException 1900013 is
            // thrown.
            if(value == null || value.isNull()) {
                throw new ScriptException(1900013);
            }
            value = value.getValue(v.getIndex(i));
        }

        table.setTableCursorValue(value);
    }
}
