/*
 * Resolves a FETCH statement by binding the named cursor in scope, replacing each target column
 * with the variable it names, and checking the targets against the cursor's row type. The targets
 * are either one record variable, matched field by field, or a list of variables matched by
 * position to the cursor's columns. An empty row type skips all type checks, but every target is
 * still resolved.
 */
package com.telrator.cdms.services.parser.sqlscript;

import com.telrator.cdms.services.parser.CollectionColumn;
import com.telrator.cdms.services.parser.Column;
import com.telrator.cdms.services.parser.Selectable;
import com.telrator.cdms.services.parser.VariableSelectable;
import com.telrator.common.CompositeException;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataTypeComparator;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.server.script.util.ScriptDataType;

public class FetchStatementResolver extends StatementResolver {
	
    @Override
    public void resolve(final SqlScriptProcedure proc, final ScriptResolutionContext context,
            final ScriptStatement st, final ScriptStatement parent, 
            final ScriptStatement nextSt) throws CompositeException {
        final FetchStatement fetchSt = (FetchStatement) st;

        final VariableSelectable variable =
                 context.getScopedCursor(fetchSt.getLabelName(), fetchSt.getCursorName(), fetchSt);
        // The error text joins label and cursor name; for example, label L1 and cursor c give
        // "L1.c".
        if (variable == null) {
            String name = fetchSt.getCursorName();
            final String label = fetchSt.getLabelName();
            if (label != null)
                name = label + "." + name;
            throw new ScriptException(1910012,
                		name, new Integer(fetchSt.getParsedLineNumber()), proc.getName(), "");
        }
        fetchSt.setCursorVariable(variable);
        final ScriptDataType sdt = (ScriptDataType) variable.getDataType();
        // The row type is read as element type 3 of the cursor's ScriptDataType.
        final RecordDataType rdt = (RecordDataType) sdt.getElementType(3);
        final Selectable [] targets = fetchSt.getTargets();
        for (int j=0; j<targets.length; ++j) {
            // Every target is cast to Column. Collection columns go through the shared selectable
            // resolver; others are looked up by schema, table and name when a schema is given,
            // else by table and name.
            final Column c = (Column) targets[j];
            VariableSelectable v = null;
                if (c instanceof CollectionColumn) {
                    v = (VariableSelectable)super.resolveSelectable(c, context);
                }
                else {
                    v = c.hasSchemaString() ?
                                context.getScopedVariable(c.getSchema(), c.getTable(), c.getName(), c) :
                                    context.getScopedVariable(c.getTable(), c.getName(), c);
                }
            if (v == null)
            	throw new ScriptException(1910013,
            			c.getName(), new Integer(fetchSt.getParsedLineNumber()),
            			proc.getName(), "");
            // The array is updated in place, so the statement keeps resolved variables instead of
            // columns.
            targets[j] = v;

            if (rdt.getNumElements() == 0) // cursor row type is undefined, so do no type checking
                continue;

            // A target is either a list of variables or a single record variable.
            if (v.getDataType().getBaseType() == 4098) {
                // Such a target must be the only one; for example FETCH c INTO r, x with r of base
                // type 4098 raises 1910063.
                if (targets.length > 1)
                	throw new ScriptException(1910063,
                			new Integer(c.getParsedLineNumber()),
                			new Integer(c.getParsedColumnNumber()), proc.getName(), "");

                    // record to record assignment
                final RecordDataType targetRdt = (RecordDataType)v.getDataType();
                // the number of columns in the record must match the cursor
                if (targetRdt.getNumElements() != rdt.getNumElements())
                	throw new ScriptException(1910064,
                			new Integer(rdt.getNumElements()),
                			new Integer(targetRdt.getNumElements()),
                			new Integer(c.getParsedLineNumber()),
                			new Integer(c.getParsedColumnNumber()),
                			proc.getName(), "");

                // Fields are compared by position, not by name; each cursor column must be
                // assignable into the record field at the same index.
                final RecordElement [] sourceElements = rdt.getElements(); // cursor
                final RecordElement [] targetElements = targetRdt.getElements();
                    // now check that the types for each element can be assigned
                    // from cursor element to target
                for (int k=0; k<sourceElements.length; ++k) {
                    final RecordElement targetElement = targetElements[k];
                    final RecordElement sourceElement = sourceElements[k];
                    if (! DataTypeComparator.canAssignInto(targetElement.getDataType(), sourceElement.getDataType()) )
                    	throw new ScriptException(1910065,
                    			variable.getName(),
                    			ScriptDataType.getBestScriptDataTypeName(targetElement.getDataType()),
                    			ScriptDataType.getBestScriptDataTypeName(sourceElement.getDataType()),
                    			new Integer(st.getParsedLineNumber()), proc.getName(), "");
                }
            }
            else {
                    // for each element where variable is used as target
                    // get corresponding matching cursor element
                if (j==0 && targets.length != rdt.getNumElements())
                    throw new ScriptException(1910064,
                			new Integer(rdt.getNumElements()),
                			new Integer(targets.length),
                			new Integer(c.getParsedLineNumber()),
                			new Integer(c.getParsedColumnNumber()),
                			proc.getName(), "");

                // The count is compared once, at the first target, so a list of the wrong length
                // fails before any type check. For example, a three-column cursor fetched INTO a,
                // b raises 1910064 with 3 and 2. Each variable then takes the cursor column at its
                // own index.
                final RecordElement sourceElement = rdt.getElement(j);
                if (! DataTypeComparator.canAssignInto(v.getDataType(), sourceElement.getDataType()) )
                    throw new ScriptException(1910065,
                    			variable.getName(),
                    			ScriptDataType.getBestScriptDataTypeName(v.getDataType()),
                    			ScriptDataType.getBestScriptDataTypeName(sourceElement.getDataType()),
                    			new Integer(st.getParsedLineNumber()), proc.getName(), "");
            }
        }
    }
}
