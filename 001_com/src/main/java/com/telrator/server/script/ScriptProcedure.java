/*
 * Holds one compiled SQL script procedure: its parameters, root step, variable record type and the
 * public exceptions, user data types and constants it declares. It also carries the repository id,
 * cid and dependency ids that ScriptEngine fills in after compiling. Instances are mutable through
 * setters, and ScriptCache hands the same instance to every caller with the same id and cid.
 * toString and toVerboseString render a header line and then the step tree.
 */
package com.telrator.server.script;

import com.telrator.data.RecordDataType;
import com.telrator.data.Value;
import com.telrator.data.ValueFactory;
import com.telrator.server.repository.Parameter;
import com.telrator.server.script.steps.ScriptStep;

import java.util.Map;

public class ScriptProcedure {

    protected String shortName;
    protected String qualifiedName;
    protected Parameter[]  params;
    protected ScriptStep rootStep;
    protected RecordDataType varsType;
    protected boolean useSeparateThread;
    protected String[]    publicExceptions; // a list of exceptions public on this procedure
    /**
     * Repository ids this procedure depends on; ScriptEngine.compile sets it only when
     * dependencies are calculated.
     */
    protected int[]     dependencies;
    protected Map    references;
    protected Map    udt; // user data types defined by the procedure
    /**
     * ScriptEngine copies id and cid from the repository procedure's metadata after compiling a
     * stored procedure.
     */
    protected int id;
    protected int cid;
    protected Map    publicConstants;
    protected String       sourceCode; // source code from where this procedure was created

    public ScriptProcedure() {
    }

    public ScriptProcedure(String shortName, String qualifiedName, Parameter[]  params, ScriptStep step, RecordDataType varsType, String sourceCode) {
        this.shortName = shortName;
        this.qualifiedName = qualifiedName;
        this.params = params;
        this.rootStep = step;
        this.varsType = varsType;
        this.sourceCode = sourceCode;
    }

    public int getId() { return id;}
    public void setId(int id) { this.id = id;}

    public int getCid() { return cid;}
    public void setCid(int cid) { this.cid = cid;}

    public String getShortName() { return shortName; }

/////////////////////////////////////////////////////////////////////////
//
// Support for the raising of public exceptions that come from this
// procedure.

    public boolean hasPublicExceptions() {
        return publicExceptions != null && publicExceptions.length > 0;
    }

    public String[] getPublicExceptions() {
        return publicExceptions;
    }

    /**
     * Exact, case-sensitive String.equals scan; returns false when no public exceptions are set.
     */
    public boolean hasPublicException(String name) {
        if (!hasPublicExceptions())
            return false;
        for (int j=0;j<publicExceptions.length;j++) {
            if (publicExceptions[j].equals(name))
                return true;
        }
        return false;
    }

    public void setPublicExceptions(String[] exceptions) {
        this.publicExceptions = exceptions;
    }

//////////////////////////////////////////////////////////////////////////
//
// A set of user-defined data types that can be used within this
// procedure.

    public boolean hasPublicUDT() {
        return udt != null && udt.size()>0;
    }

    public Map getPublicUDT() {
        return udt;
    }

    public void setPublicUDT(Map map) {
        udt = map;
    }

/////////////////////////////////////////////////////////////////////////
//
// Procedure constant lookup

    public boolean hasPublicConstants() {
        return publicConstants != null && publicConstants.size()>0;
    }

    /**
     * Unlike the has methods, this does not guard against a null map, so callers should check
     * hasPublicConstants first. A found value is returned through ValueFactory.copyValue rather
     * than as the stored object, and an unknown name gives null.
     */
    public Value getPublicConstant(String name) {
        Value v = (Value)publicConstants.get(name);
        return v == null ? null : ValueFactory.copyValue(v);
    }

    public void setPublicConstants(Map map) {
        publicConstants = map;
    }

    public Map getPublicConstants() {
        return publicConstants;
    }

/////////////////////////////////////////////////////////////////////////

    public void setShortName(String shortName) { this.shortName = shortName;}

    public String getQualifiedName() { return qualifiedName; }

    public void setQualifiedName(String qualifiedName) { this.qualifiedName = qualifiedName; }

    public Parameter[]  getParameterInfo() { return params; }

    public void setParameterInfo(Parameter[] params) { this.params = params; }

    public int[] getDependencies() { return dependencies; }

    public void setDependencies(int[] dependencies) { this.dependencies = dependencies; }

    public Map  getUnqualifiedReferences() { return references; }

    public void setUnqualifiedReferences(Map references) { this.references = references; }

    public ScriptStep getRootStep() { return rootStep; }

    public void setRootStep(ScriptStep rootStep) { this.rootStep = rootStep; }

    public boolean getUseSeparateThread() { return useSeparateThread; }

    public void setUseSeparateThread(boolean useThread) { useSeparateThread = useThread; }

    public RecordDataType getVariablesDataType() { return varsType; }

    public void setVariablesDataType(RecordDataType varsType) { this.varsType = varsType; }

    public String getSourceCode() {
        return this.sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        appendToBuf(buf, 0, false);
        return buf.toString();
    }

    public String toVerboseString() {
        StringBuffer buf = new StringBuffer();
        appendToBuf(buf, 0, true);
        return buf.toString();
    }

    /**
     * Writes 'PROCEDURE name(', then each parameter as direction, name and data type separated by
     * ', ', then ')', an indent for level, and the root step one level deeper. Verbose mode uses
     * the qualified name and tags each parameter with @ and PARAM_BASE plus its index. For
     * example, parameters a IN and b OUT render as '(IN a <type>, OUT b <type>)'.
     */
    public void appendToBuf(StringBuffer buf, int level, boolean verbose) {
        buf.append("PROCEDURE ");
        if (verbose)
            buf.append(qualifiedName);
        else
            buf.append(shortName);
        buf.append("(");
        if (params != null) {
            for (int i=0;i<params.length;i++) {
    if (i > 0)
        buf.append(", ");
    // Direction codes 1, 2 and 4 map to IN, INOUT and OUT, and any other value throws
    // IllegalStateException. rootStep must also be set before rendering.
    switch (params[i].getDirection()) {
    case 1:
        buf.append("IN ");
        break;
    case 2:
        buf.append("INOUT ");
        break;
    case 4:
        buf.append("OUT ");
        break;
    default:
        throw new IllegalStateException("Unknown direction");
    }
    buf.append(params[i].getName());
    if (verbose) {
        buf.append("@");
        buf.append(ScriptVariables.PARAM_BASE + i);
    }
    buf.append(" ");
    buf.append(params[i].getDataType());
            }
        }
        buf.append(")");
                ScriptStep.indentBuf(buf, level);
        rootStep.appendToBuf(buf, level+1, verbose);
    }


}
