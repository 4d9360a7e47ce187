/*
 * Holds a procedure reference in a FROM clause or a call: its name, in either the slashed form or
 * the catalog.schema.name form kept by TableRef, its positional argument list, and flags and ids
 * set on it afterwards. Arguments are appended in order with addArgument and can be replaced in
 * place with setArg, so their indexes stay stable. Visitors reach it through the two accept
 * methods. toString rebuilds the call text from the name, the arguments and the alias.
 */
package com.telrator.cdms.services.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A procedure called in a FROM clause (or by CALL): its name as written and its arguments.
 */
public class StoredProcedure extends TableRef {

    private String domain;
    private String user;
    private String datasource;
    /**
     * Positional arguments in the order they were added; getArguments hands out this live list, so
     * changes made through it show up in toString.
     */
    private List<Selectable> arguments = new ArrayList<Selectable>();
    /**
     * Starts true; only setAllowedInFromClause turns it off.
     */
    private boolean allowedInFromClause = true;
    private boolean onlyHasOneTableCursorOutput;
    private boolean onlyHasMultipleScalarOutputs;
    private String impactMessage;
    private String packagedViewSQL;
    /**
     * Boxed so that null stands for no id; unboxing a null value throws NullPointerException.
     */
    private Integer deltaBaseTableId;

    public StoredProcedure(String[] slashedName) {
        setSlashedName(slashedName);
    }

    public StoredProcedure(String catalog, String schema, String name) {
        setCatalog(catalog);
        setSchema(schema);
        setName(name);
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public void addArgument(Selectable s) {
        arguments.add(s);
    }

    public boolean hasArguments() {
        return !arguments.isEmpty();
    }

    public List<Selectable> getArguments() {
        return arguments;
    }

    public int argSize() {
        return arguments.size();
    }

    public Selectable getSelectable(int j) {
        return arguments.get(j);
    }

    /**
     * Replaces the argument at j; j must be below argSize, else the list throws
     * IndexOutOfBoundsException.
     */
    public void setArg(int j, Selectable s) {
        arguments.set(j, s);
    }

    public boolean isAllowedInFromClause() {
        return allowedInFromClause;
    }

    public void setAllowedInFromClause(boolean allowedInFromClause) {
        this.allowedInFromClause = allowedInFromClause;
    }

    public boolean isOnlyHasOneTableCursorOutput() {
        return onlyHasOneTableCursorOutput;
    }

    public void setOnlyHasOneTableCursorOutput(boolean b) {
        this.onlyHasOneTableCursorOutput = b;
    }

    public boolean isOnlyHasMultipleScalarOutputs() {
        return onlyHasMultipleScalarOutputs;
    }

    public void setOnlyHasMultipleScalarOutputs(boolean b) {
        this.onlyHasMultipleScalarOutputs = b;
    }

    public String getImpactMessage() {
        return impactMessage;
    }

    public void setImpactMessage(String impactMessage) {
        this.impactMessage = impactMessage;
    }

    /**
     * Only null counts as absent; an empty message still returns true.
     */
    public boolean hasImpactMessage() {
        return impactMessage != null;
    }

    public String getPackagedViewSQL() {
        return packagedViewSQL;
    }

    public void setPackagedViewSQL(String packagedViewSQL) {
        this.packagedViewSQL = packagedViewSQL;
    }

    public Integer getDeltaBaseTableId() {
        return deltaBaseTableId;
    }

    public void setDeltaBaseTableId(Integer deltaBaseTableId) {
        this.deltaBaseTableId = deltaBaseTableId;
    }

    public void accept(TableRefVisitor visitor) {
        visitor.visitStoredProcedure(this);
    }

    public void accept(AbstractASTVisitor visitor) {
        visitor.visit(this);
    }

    public String toString() {
        // Writes nameToString, '(', each argument's toString, ')', then a space and the converted
        // alias if one is set; the ", " separator goes only before the second and later arguments,
        // so no arguments give an empty pair of parentheses.
        StringBuilder sb = new StringBuilder(nameToString()).append('(');
        for (int j = 0; j < arguments.size(); j++) {
            sb.append(j > 0 ? ", " : "").append(arguments.get(j));
        }
        return sb.append(')').append(hasAlias() ? " " + ParserUtil.convert(getAlias()) : "").toString();
    }
}
