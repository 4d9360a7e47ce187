/*
 * Runs a named procedure from a script step. It gets a procedure request from the RequestManager
 * for the current request and transaction, builds input values from the in and in-out parameters,
 * invokes the request, and copies its outputs back into script variables. The request is stored in
 * the ProcedureRequestValue held at procIndex. The finally block drops that value's reference
 * however the call ends, and close later closes the value. paramExprs, paramIndexes,
 * paramDirections and paramTypes are parallel arrays with one position per parameter. numInParams
 * must match paramDirections, which the constructor and setParamDirections keep in step.
 */
package com.telrator.server.script.steps;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.logging.Logger;
import com.telrator.common.repository.Path;
import com.telrator.common.script.ScriptException;
import com.telrator.data.DataType;
import com.telrator.data.RecordDataType;
import com.telrator.data.RecordElement;
import com.telrator.data.TableCursor;
import com.telrator.data.TableCursorWrapper;
import com.telrator.data.Value;
import com.telrator.server.request.ProcedureRequest;
import com.telrator.server.request.Request;
import com.telrator.server.request.RequestManager;
import com.telrator.server.request.TransactionContext;
import com.telrator.server.script.ScriptInstance;
import com.telrator.server.script.ScriptVariables;
import com.telrator.server.script.util.ProcedureRequestValue;
import com.telrator.server.script.util.ScriptCursorValue;
import com.telrator.server.script.util.ScriptDataType;
import com.telrator.server.script.util.ScriptDataTypeFactory;
import com.telrator.server.script.util.ValueExpression;
import com.telrator.server.script.util.VariableIndexer;

import java.util.List;

public class CallStep extends ScriptStep {

    static Logger logger = Logger.getLogger( CallStep.class.getName() );

    /**
     * Slot in the script variables that holds this call's ProcedureRequestValue; the verbose
     * rendering shows it as the hidden proc.
     */
    protected int procIndex;
    protected int procedureMetadataId;
    protected String procName;
    protected ValueExpression[] paramExprs;
    protected List paramIndexes;
    protected int[] paramDirections;  // 1: in, 2: in-out, 4: output
    protected DataType[] paramTypes;
    /**
     * Count of directions equal to 1 or 2. It sizes the input array passed to the procedure.
     */
    protected int numInParams;

    public CallStep() {
    }

    public CallStep(String procName, int procIndex, List paramIndexes, ValueExpression[] paramExprs, int[] paramDirections, DataType[] paramTypes) {
        this.procName = procName;
        this.procIndex = procIndex;
        this.paramIndexes = paramIndexes;
        this.paramExprs = paramExprs;
        this.paramDirections = paramDirections;
        this.paramTypes = paramTypes;
        this.numInParams = countInParams(paramDirections);
    }

    public void setProcedureIndex(int index) {
        this.procIndex = index;
    }

    public int getProcedureIndex() {
        return this.procIndex;
    }

    public void setProcedureName(String procName) {
        this.procName = procName;
    }

    public String getProcedureName() {
        return this.procName;
    }

    public void setParamIndexes(List indexes) {
        this.paramIndexes = indexes;
    }

    public void setParamExpressions(ValueExpression[] paramExprs) {
        this.paramExprs = paramExprs;
    }

    public ValueExpression[] getParamExpressions() {
        return this.paramExprs;
    }

    public void setParamTypes(DataType[] paramTypes) {
        this.paramTypes = paramTypes;
    }

    public DataType[] getParamTypes() {
        return this.paramTypes;
    }

    public int getProcedureMetadataId() {
        return this.procedureMetadataId;
    }

    public void setProcedureMetadataId(int id) {
        this.procedureMetadataId = id;
    }

    public void setParamDirections(int[] directions) {
        this.paramDirections = directions;
        this.numInParams = countInParams(paramDirections);
    }

    public int[] getParamDirections() {
        return this.paramDirections;
    }


    @Override
    public void invoke(Request request, TransactionContext tcontext, ScriptVariables vars) {
        // A finished transaction records exception 1900012 and returns before any procedure
        // request is created, so there is no reference to release.
        if (tcontext.isFinished()) {
            vars.getUnhandledExceptionValue().newException(1900012);
            return;
        }

        RequestManager mgr = RequestManager.Provider.getInstance();
        ProcedureRequest pr = mgr.createProcedureRequest(request, tcontext, new Path(procName));
        // Whether the target is a script instance decides the cursor and pipe handling below.
        // Script targets get script cursor or pipe values; other targets get a plain value
        // wrapping the table cursor.
        boolean isSqlScript = (pr instanceof ScriptInstance);
        ProcedureRequestValue prv = (ProcedureRequestValue) vars.getValue(procIndex);
        prv.setProcedureRequest(pr);
        try {
            // prepare input parameters, if any
            Value[] inParams = new Value[numInParams];
            int inIndex = 0;
            for (int i = 0; i < paramDirections.length; ++i) {
                if (paramDirections[i] == 1) {
                    boolean isInPipe = isSqlScript && ((ScriptInstance) pr).isInPipe(i);
                    // For base type 4097 a script-side value is built first so the parameter
                    // expression can evaluate into it. A pipe type is used only when the script
                    // instance reports parameter i as an input pipe.
                    if (paramTypes[i].getBaseType() == 4097) {
                        if (isInPipe) {
                            ScriptDataType sdt = ScriptDataTypeFactory.createPipeDataType(null, (RecordDataType) paramTypes[i]);
                            inParams[inIndex] = sdt.createValue();
                        }
                        else {
                            ScriptDataType sdt = ScriptDataTypeFactory.createCursorDataType(null, (RecordDataType) paramTypes[i]);
                            inParams[inIndex] = sdt.createValue();
                        }
                    }
                    else {
                        inParams[inIndex] = paramTypes[i].createValue();
                    }
                    // Pure input parameters come from evaluating their expression, whereas in-out
                    // parameters below are read from the variable at their index path.
                    paramExprs[i].evaluate(request, vars, inParams[inIndex], tcontext);

                    // if client table cursor input parameter, get real input value
                    // (careful: pipe input param is dynamically assigned, but should be null by now, meaning no
                    //  table cursor has been assigned; see pipe open statement)
                    if (paramTypes[i].getBaseType() == 4097 && !isSqlScript) {
                        // The evaluated value is replaced by a fresh value of the declared type.
                        // When the evaluated value is not null, the fresh value gets a
                        // TableCursorWrapper around its cursor.
                        if (!inParams[inIndex].isNull()) {
                            TableCursor tc = inParams[inIndex].getTableCursor();
                            inParams[inIndex] = paramTypes[i].createValue();
                            inParams[inIndex].setTableCursorFactory( new TableCursorWrapper(tc) );
                        }
                        else
                            inParams[inIndex] = paramTypes[i].createValue();
                    }
                    else if (isInPipe && inParams[inIndex].isNull()) {
                        throw new ScriptException(1900040);
                    }

                    // as soon as this cursor gets set as input parameter, make it clear its query expression
                    if (inParams[inIndex].getBaseType() == 4098 &&
                        inParams[inIndex].getSubType() == 4225) {
                        // clear query on script cursor, so if the current statement is part of it the evaluation of
                        // potential subsequent query statements is not hindered
                        ((ScriptCursorValue) inParams[inIndex]).clearQueryExpression();
                    }
                    inIndex++;
                }
                else if (paramDirections[i] == 2) {
                    if (paramTypes[i].getBaseType() == 4097 && isSqlScript) {
                        ScriptDataType sdt = ScriptDataTypeFactory.createCursorDataType(null, (RecordDataType) paramTypes[i]);
                        inParams[inIndex] = sdt.createValue();
                    }
                    else {
                        inParams[inIndex] = paramTypes[i].createValue();
                    }
                    // In-out values are read with initializeNulls false. The value is then moved
                    // into the fresh input value with copyFrom, or, for a non-script target of
                    // base type 4097, wrapped as its table cursor factory; a null cursor leaves
                    // the fresh value as created.
                    Value v = VariableIndexer.getValue((List) paramIndexes.get(i), request, tcontext, vars, false);

                    // if client table cursor input parameter, get real input value
                    if (paramTypes[i].getBaseType() == 4097 && !isSqlScript) {
                        if (!v.isNull()) {
                            inParams[inIndex].setTableCursorFactory( new TableCursorWrapper(v.getTableCursor()) );
                        }
                    }
                    else {
                        inParams[inIndex].copyFrom(v);
                    }
                    inParams[inIndex].validate(true); // should this be up to the procedure request object?
                    inIndex++;
                }
            }

            // Tracing builds a line such as IN parameters for procedure P(5,'it''s'). Values of
            // base type 267 are quoted with any single quote doubled, and other values use their
            // string form.
            if (tcontext.isTracingOn()) {
                StringBuffer sb = new StringBuffer();
                sb.append("IN parameters for procedure " + procName);
                sb.append("(");
                for (int i = 0; i < inParams.length; ++i) {
                    if (i != 0)
                        sb.append(",");
                    if (inParams[i].getBaseType() == 267) {
                        String s = inParams[i].toString();
                        sb.append("'" + (s.indexOf('\'') > -1 ? s.replaceAll("'", "''") : s) + "'");
                    }
                    else
                        sb.append(inParams[i]);
                }
                sb.append(")");
                tcontext.addTraceMessage(request, sb.toString());
            }

            // The row count from the request is stored in VAR_NUM_ROWS_AFFECTED before any output
            // is copied back.
            pr.invoke(inParams);

            // process results
            vars.getValue(com.telrator.server.script.ScriptVariables.VAR_NUM_ROWS_AFFECTED).setInteger(pr.getNumRowsAffected(), true);

            // Output values are consumed in order by outIndex, one per parameter whose direction
            // has a bit in 0xe. With directions {1, 4, 2}, outParams[0] goes to parameter 1 and
            // outParams[1] to parameter 2.
            Value[] outParams = pr.getOutputValues();
            int outIndex = 0;
            for (int i = 0; i < paramDirections.length; ++i) {
                // in-out or output parameter
                if ((paramDirections[i] & 0xe) > 0) {
                    // Unlike the in-out read above, the target is resolved with initializeNulls
                    // true, as in an assignment.
                    Value v = VariableIndexer.getValue((List) paramIndexes.get(i), request, tcontext, vars, true);
                    // For a base type 4097 output the target must be a ScriptCursorValue. It takes
                    // the real table cursor, and prv is registered on it with addProcedureRequest.
                    if (outParams[outIndex].getBaseType() == 4097) {
                        // cast down to script datatype
                        ScriptCursorValue scv = (ScriptCursorValue) v;
                        scv.setRealTableCursor(outParams[outIndex].getTableCursor());
                        scv.addProcedureRequest(prv);
                    }
                    else if (outParams[outIndex].getBaseType() == 4098 &&
                            (outParams[outIndex].getSubType() == 4225 ||
                             outParams[outIndex].getSubType() == 4229)) {
                        // cast down to script datatype
                        ScriptCursorValue scv = (ScriptCursorValue) v;
                        // Outputs of base type 4098 with subtype 4225 or 4229 are copied into the
                        // script cursor. The cursor is then tied to prv, its query expression is
                        // cleared and one reference is released.
                        scv.copyFrom(outParams[outIndex]);
                        scv.addProcedureRequest(prv);
                        // clear query on real table
                        scv.clearQueryExpression();
                        // decrement ref count on proc request value
                        scv.releaseReference();
                        outParams[outIndex].getTableCursor();
                    }
                    else {
                        v.copyFrom(outParams[outIndex]);
                        v.validate(true); // should this be up to the procedure request object?
                    }
                    outIndex++;
                    // Each written root variable is printed right after its output is stored.
                    printVariables(request, tcontext, vars, VariableIndexer.getRootIndex((List) paramIndexes.get(i)));
                }
            }
        }
        finally {
            // procedure requests themselves are kept open, so they can be reused in subsequent calls;
            // decrementReference may also close this value instance
            prv.decrementReference();
        }
    }

    @Override
    public void close(TransactionContext tcontext, ScriptVariables vars) {
        try {
            // Closing goes through the ProcedureRequestValue at procIndex. A
            // CompositeRuntimeException is logged and swallowed, so close does not propagate that
            // exception type.
            Value pr = vars.getValue(procIndex);
            ((ProcedureRequestValue) pr).close();
        }
        catch (CompositeRuntimeException ex) {
            logger.log("Ignoring exception on procedure close:");
            logger.log(ex);
        }
    }

    @Override
    public void appendToBuf(StringBuffer buf, int level, boolean verbose) {
        buf.append("CALL ");
        buf.append(procName);
        buf.append("(");
        for (int i = 0; i < paramIndexes.size(); ++i) {
            if (i != 0)
                buf.append(", ");
            // Non-input parameters are rendered by their root variable's qualified name only, so
            // any path below the root is not shown; input parameters render their expression.
            if (paramDirections[i] != 1) {
                if (verbose) {
                    if (paramDirections[i] == 4)
                        buf.append("OUT ");
                    else
                        buf.append("INOUT ");
                }
                int index = VariableIndexer.getRootIndex((List) paramIndexes.get(i));
                RecordElement elem = rootProc.getVariablesDataType().getElement(index);
                buf.append(elem.getQualifiedName());
            }
            else {
                if (verbose)
                    buf.append("IN ");
                paramExprs[i].appendToBuf(buf, level, verbose);
            }
        }

        // Verbose output adds the hidden procedure slot as {hiddenProc=name@index}, inside the
        // parentheses just before the closing );.
        if (verbose) {
            buf.append("{hiddenProc=");
            buf.append(rootProc.getVariablesDataType().getElement(procIndex).getQualifiedName());
            buf.append("@");
            buf.append(procIndex);
            buf.append("}");
        }

        buf.append(");");
    }


    /**
     * Counts directions 1 and 2, the ones that supply input. For example {1, 2, 4} gives 2, and
     * any other value is not counted.
     */
    private int countInParams(int[] dirs) {
        int count = 0;
        for (int i = 0; i < dirs.length; ++i) {
            if (dirs[i] == 1 || dirs[i] == 2)
                count++;
        }
        return count;
    }

}
