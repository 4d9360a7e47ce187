/*
 * Assigns the result of a value expression to a script variable, or to an element reached through
 * it, and renders the assignment as a SET statement. At run time the target slot is resolved first
 * and then given to the expression as the value to evaluate into. A CompositeRuntimeException does
 * not propagate; it is recorded as exception 1900009 on the variables' unhandled-exception value.
 */
package com.telrator.server.script.steps;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.data.ArrayDataType;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.Value;
import com.telrator.server.request.Request;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.ValueExpression;
import com.telrator.server.script.util.VariableIndexer;

import java.util.List;
import java.util.ListIterator;

public class AssignmentStep extends ScriptStep {

    /**
     * Index path to the target. VariableIndexer takes the root variable index from it, and entries
     * from position 2 on are Integer positions or ValueExpression subscripts into arrays and
     * records.
     */
    protected List targetVarIndex;
    protected ValueExpression valueExpr;

    public AssignmentStep() {
    }

    public AssignmentStep(List targetVarIndex, ValueExpression valueExpr) {
        this.targetVarIndex = targetVarIndex;
        this.valueExpr = valueExpr;
    }

    public void setTargetVariable(List index) {
        this.targetVarIndex = index;
    }

    public void setValueExpression(ValueExpression expr) {
        this.valueExpr = expr;
    }

    @Override
    public void invoke(Request request, TransactionContext tcontext, ScriptVariables vars) {
        try {
            boolean initializeNulls = true;
            // The target is resolved with initializeNulls set to true. The expression is then
            // handed v as its destination rather than returning a new value.
            Value v = VariableIndexer.getValue(targetVarIndex, request, tcontext, vars, initializeNulls);
            valueExpr.evaluate(request, vars, v, tcontext);
            printVariables(request, tcontext, vars, VariableIndexer.getRootIndex(targetVarIndex));

        } catch (CompositeRuntimeException ex) {
            vars.getUnhandledExceptionValue().newException(1900009, ex);
        }
    }

    @Override
    public void appendToBuf(StringBuffer buf, int level, boolean verbose) {
        buf.append("SET ");

        RecordElement elem = rootProc.getVariablesDataType().getElement(VariableIndexer.getRootIndex(targetVarIndex));
        buf.append(elem.getQualifiedName());
        if (targetVarIndex.size() >= 2) {
            DataType dt = elem.getDataType();
            // Walks the path after the root and tracks the current data type, so each step knows
            // whether to print an array subscript or a record field.
            ListIterator it = targetVarIndex.listIterator(2);
            while (it.hasNext()) {
                // 4100: array base type
                boolean isArray = dt.getBaseType() == 4100;
                if (isArray)
                    buf.append('[');
                else
                    buf.append('.');

                Object o = it.next();
                if (o instanceof Integer) {
                    int i = ((Integer) o).intValue();
                    if (isArray) {
                        // Integer array subscripts are printed one lower than stored, so a stored
                        // 3 appears as [2].
                        buf.append(i - 1);
                        dt = ((ArrayDataType) dt).getItemType();
                    }
                    else {
                        RecordDataType row = (RecordDataType) dt;
                        RecordElement element = row.getElement(i);
                        buf.append(element.getQualifiedName());
                        dt = element.getDataType();
                    }
                }
                else {
                    ValueExpression v = (ValueExpression) o;
                    buf.append(v.getSelectable());
                    if (isArray)
                        dt = ((ArrayDataType) dt).getItemType();
                }

                if (isArray)
                    buf.append(']');
            }
        }

        buf.append(" = ");
        valueExpr.appendToBuf(buf, level, verbose);
        buf.append(";");
    }

}
