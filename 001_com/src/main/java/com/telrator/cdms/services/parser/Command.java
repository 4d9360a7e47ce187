package com.telrator.cdms.services.parser;

import com.telrator.common.CompositeException;

/**
 * A parsed statement. Resolving it runs the chain of filters of its kind, which binds its names
 * to repository metadata and checks it.
 */
public abstract class Command extends ParsedObject {

    private String sql;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void resolve(Resolver resolver) throws CompositeException {
        resolver.resolve(this);
    }

    public abstract boolean isResolved();

    /**
     * Why a view cannot be defined by this command, or null when it can: only a query can.
     */
    public String viewConstructable() {
        return "A view can only be defined by a query.";
    }

    public abstract void accept(CommandVisitor visitor);

    /**
     * A copy of the whole tree, resolution included, that can be changed without changing this.
     */
    public Command cloneCommand() {
        return (Command) deepCopy();
    }
}
