package com.telrator.server.repository;

import java.util.List;

/**
 * This class is a wrapper around Metadata to allow for traversing
 * schema containers. In OO languages there are internal containers,
 * such as "Modules" or "Packages", that serve the same purpose as
 * the <b>Schema</b>. Schema allows us to collect together a set of
 * Metadata instances into a logical container.
 */
public class Schema extends ContainerDecorator {

    /** The metadata type of this object. */
    public static final short TYPE    = 1;
    /** The sub type of this object. */
    public static final short SUBTYPE = -102;

    /**
     * The standard constructor used by the repository.
     * @param metadata The metadata instance around which we are wrapping.
     */
    public Schema(Metadata metadata) {
        super(metadata);
    }

    /** Creates a table with the given name and subtype in this schema. */
    public Table createTable(String name, short subtype) {
        // Type 2 is the table type checked in acceptMetadata. The subtype is passed through
        // unchecked.
        return (Table) createMetadata(name, (short) 2, subtype);
    }

    /** Gets the table with the given name from this schema. */
    public Table getTable(String name) {
        return (Table) getMetadata(name, (short) 2);
    }

    /** Gets all tables of this schema. */
    public Table[] getTables() {
        List tables = getChildren((short) 2);
        // This uses a presized array so the result is a Table[] rather than an Object[]. The cast
        // fails if a child of type 2 is not a Table.
        return (Table[]) tables.toArray(new Table[tables.size()]);
    }

    /** Adds the given table to this schema under the given key. */
    public void acceptTable(Table table, String key) {
        acceptMetadata(table, key);
    }

    /** Removes the given table from this schema. */
    public void removeTable(Table table) {
        removeMetadata(table);
    }

    /** Creates a procedure with the given name and subtype in this schema. */
    public Procedure createProcedure(String name, short subtype) {
        // Type 3 is the procedure type checked in acceptMetadata.
        return (Procedure) createMetadata(name, (short) 3, subtype);
    }

    /** Gets the procedure with the given name from this schema. */
    public Procedure getProcedure(String name) {
        return (Procedure) getMetadata(name, (short) 3);
    }

    /** Gets all procedures of this schema. */
    public Procedure[] getProcedures() {
        List procedures = getChildren((short) 3);
        return (Procedure[]) procedures.toArray(new Procedure[procedures.size()]);
    }

    /** Adds the given procedure to this schema under the given key. */
    public void acceptProcedure(Procedure procedure, String key) {
        acceptMetadata(procedure, key);
    }

    /** Removes the given procedure from this schema. */
    public void removeProcedure(Procedure procedure) {
        removeMetadata(procedure);
    }

    /** {@inheritDoc} */
    @Override
    public void acceptMetadata(Metadata child, String key) {
        // Only tables (2), procedures (3) and sequences (9) may live in a schema.
        if (child.getType() != 2 &&
            child.getType() != 3 &&
            child.getType() != 9) {
            // Any other type is rejected before the container is touched, so nothing else enters
            // the container through this schema.
            throw new RepositoryException(1900107, new Short(child.getType()), new Short(child.getSubType()));
        }

        // Without an explicit key, the child is stored under its own name.
        if (key == null) {key = child.getName();}
        getContainer().acceptMetadata(child, key);
    }

    /** {@inheritDoc} */
    @Override
    public void removeMetadata(Metadata child) {
        getContainer().removeMetadata(child);
    }

    /** {@inheritDoc} */
    @Override
    public Metadata createMetadata(String name, short type, short subtype) {
        switch (type) {
        case 2:
        case 3:
        case 9:
            // Creation allows the same three types as acceptMetadata.
            return getContainer().createMetadata(name, type, subtype);
        default:
            throw new RepositoryException(1900107, new Short(type), new Short(subtype));
        }
    }

    /** {@inheritDoc} */
    @Override
    public Metadata getMetadata(String name, short type) {
        if (type != 2 &&
            type != 3 &&
            type != 9) {
            // Unlike createMetadata, an unsupported type here gives null rather than an exception.
            return null;
        }

        return getContainer().getMetadata(name, type);
    }
}
