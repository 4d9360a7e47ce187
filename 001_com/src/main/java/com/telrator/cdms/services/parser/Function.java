/*
 * Holds one function call in an expression tree: its name, an optional slash-separated path, an
 * ordered argument list and flags for aggregation, nulls, determinism and native use.
 * cloneSelectable copies the arguments deeply, and equals and hashCode compare by name ignoring
 * case. toString rebuilds the SQL call text, and getName uses that text as the function's name.
 */
package com.telrator.cdms.services.parser;

import com.telrator.data.DataType;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call: built-in, custom (named by a resource path) or native to a data source.
 */
public class Function extends Selectable {

    private String functionName;
    /**
     * Path segments of a name given as a resource path; the last segment is also stored as
     * functionName.
     */
    private String[] slashedName;
    protected List<Selectable> arguments = new ArrayList<Selectable>();
    private boolean aggregate;
    private boolean aggregateAll;
    private boolean aggregateDistinct;
    private boolean timeseriesAggregate;
    private boolean ignoreNulls;
    private boolean datatypeFaked;
    private boolean nativeOnly;
    /**
     * -1 means not native; isNativeFunction is true for any other value.
     */
    private int nativeFunctionId = -1;
    /**
     * Both default to true, so a function counts as deterministic with standard null handling
     * unless a caller clears them.
     */
    private boolean deterministic = true;
    private boolean followsStandardNullSemantics = true;

    public Function() {
    }

    public Function(String functionName) {
        this.functionName = functionName;
    }

    public Function(String[] slashedName) {
        this.slashedName = slashedName;
        // For {"lib", "fn"} the function name becomes "fn"; an empty array throws
        // ArrayIndexOutOfBoundsException.
        this.functionName = slashedName[slashedName.length - 1];
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    /**
     * Returns the full call text, arguments included, so UPPER with argument x is named
     * "UPPER(x)".
     */
    public String getName() {
        return toString();
    }

    public String[] getSlashedName() {
        return slashedName;
    }

    public void setSlashedName(String[] slashedName) {
        this.slashedName = slashedName;
    }

    public boolean hasSlashedName() {
        return slashedName != null;
    }

    public void addArgument(Selectable s) {
        arguments.add(s);
    }

    public int argSize() {
        return arguments.size();
    }

    public Selectable getArgument(int j) {
        return arguments.get(j);
    }

    public void setArgument(int j, Selectable s) {
        arguments.set(j, s);
    }

    public void removeArgument(int j) {
        arguments.remove(j);
    }

    public boolean isAggregate() {
        return aggregate;
    }

    public void setAggregate(boolean aggregate) {
        this.aggregate = aggregate;
    }

    public boolean isAggregateAll() {
        return aggregateAll;
    }

    public void setAggregateAll(boolean aggregateAll) {
        this.aggregateAll = aggregateAll;
    }

    public boolean isAggregateDistinct() {
        return aggregateDistinct;
    }

    public void setAggregateDistinct(boolean aggregateDistinct) {
        this.aggregateDistinct = aggregateDistinct;
    }

    public boolean isAnalytical() {
        return false;
    }

    public boolean isTimeseriesAggregate() {
        return timeseriesAggregate;
    }

    public void setTimeseriesAggregate(boolean timeseriesAggregate) {
        this.timeseriesAggregate = timeseriesAggregate;
    }

    public boolean isIgnoreNulls() {
        return ignoreNulls;
    }

    public void setIgnoreNulls(boolean ignoreNulls) {
        this.ignoreNulls = ignoreNulls;
    }

    /**
     * True when the result type was put in for resolution rather than derived from the arguments.
     */
    public boolean isDatatypeFaked() {
        return datatypeFaked;
    }

    public void setDatatypeFaked(boolean datatypeFaked) {
        this.datatypeFaked = datatypeFaked;
    }

    /**
     * Gives the function a type for resolution that its arguments do not give it.
     */
    public void setFakeDataType(DataType dataType) {
        // The flag is set after the type so isDatatypeFaked reports that the type did not come
        // from the arguments.
        setDataType(dataType);
        this.datatypeFaked = true;
    }

    public boolean isDeterministic() {
        return deterministic;
    }

    public void setIsDeterministic(boolean deterministic) {
        this.deterministic = deterministic;
    }

    /**
     * True when a null argument makes the result null.
     */
    public boolean isFollowsStandardNullSemantics() {
        return followsStandardNullSemantics;
    }

    public void setFollowsStandardNullSemantics(boolean b) {
        this.followsStandardNullSemantics = b;
    }

    public boolean isNativeFunction() {
        return nativeFunctionId != -1;
    }

    public int getNativeFunctionId() {
        return nativeFunctionId;
    }

    public void setNativeFunctionId(int nativeFunctionId) {
        this.nativeFunctionId = nativeFunctionId;
    }

    public boolean isNativeOnly() {
        return nativeOnly;
    }

    public void setIsNativeOnly(boolean nativeOnly) {
        this.nativeOnly = nativeOnly;
    }

    public Selectable cloneSelectable() {
        Function f = (Function) super.cloneSelectable();
        // A fresh list is needed because the base copy would share the argument list with the
        // original; each argument is cloned and null entries stay null.
        f.arguments = new ArrayList<Selectable>();
        for (Selectable s : arguments) {
            f.arguments.add(s == null ? null : s.cloneSelectable());
        }
        return f;
    }

    public void accept(SelectableVisitor visitor) {
        visitor.traverseFunction(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Function f = (Function) o;
        // Flags other than DISTINCT are not compared; a null function name makes two different
        // calls unequal.
        return functionName != null && functionName.equalsIgnoreCase(f.functionName)
            && aggregateDistinct == f.aggregateDistinct && arguments.equals(f.arguments);
    }

    public int hashCode() {
        // Uppercasing matches the case-insensitive equals, so "sum" and "SUM" land in the same
        // bucket.
        return functionName == null ? 0 : functionName.toUpperCase().hashCode();
    }

    protected String argumentsToString() {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < arguments.size(); j++) {
            if (j > 0) {
                sb.append(", ");
            }
            // Arguments are joined with ", "; a null argument prints as "null".
            sb.append(arguments.get(j));
        }
        return sb.toString();
    }

    public String toString() {
        // COUNT with no arguments prints as COUNT(*) in the name's own case, so "count" gives
        // "count(*)".
        if (arguments.isEmpty() && "COUNT".equalsIgnoreCase(functionName)) {
            return functionName + "(*)";
        }
        return functionName + "(" + (aggregateDistinct ? "DISTINCT " : "") + argumentsToString() + ")";
    }
}
