/*
 * Holds a parsed DELETE: the target table comes from the IUDCommand base and an optional WHERE
 * condition, and toString prints the statement back as SQL.
 */
package com.telrator.cdms.services.parser;

/**
 * DELETE FROM table [WHERE condition].
 */
public class Delete extends IUDCommand {

    private WhereNode wherenode;

    public Delete(Table table) {
        super(table);
    }

    public WhereNode getWherenode() {
        return wherenode;
    }

    public void setWherenode(WhereNode wherenode) {
        this.wherenode = wherenode;
    }

    public boolean hasWhereNode() {
        return wherenode != null;
    }

    public void accept(CommandVisitor visitor) {
        visitor.visitDelete(this);
    }

    public String toString() {
        // Without a condition this gives "DELETE FROM t"; with one, "DELETE FROM t WHERE "
        // followed by the condition text.
        return "DELETE FROM " + getTable() + (wherenode != null ? " WHERE " + wherenode : "");
    }
}
