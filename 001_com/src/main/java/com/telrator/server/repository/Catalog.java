/*
 * Wraps a container metadata object and limits its children to schema entries (type 1, subtype
 * -102) and type 9 entries. The schema helpers build on the generic create, get and accept calls.
 * Those calls check the type pair before delegating to the wrapped container. A refused pair
 * raises RepositoryException code 1900107 carrying the offending type and subtype.
 */
package com.telrator.server.repository;

import java.util.List;

public class Catalog extends ContainerDecorator {

    /**
     * TYPE and SUBTYPE identify a catalog itself; its schema children share type 1 but use subtype
     * -102.
     */
    public static final short TYPE = 1;
    public static final short SUBTYPE = -101;

    public Catalog(Metadata metadata) {
        super(metadata);
    }

    public Schema createSchema(String name) {
        return (Schema) createMetadata(name, (short) 1, (short) -102);
    }

    public Schema getSchema(String name) {
        // The child lookup filters by type only, so a type-1 child with some other subtype is
        // found here but rejected, giving null.
        Metadata m = getChild(name, (short) 1);
        if (m != null && (m.getSubType() == -102))
            return (Schema)m;
        return null;
    }

    public void acceptSchema(Schema schema, String name) {
        acceptMetadata(schema, name);
    }

    public void removeSchema(Schema schema) {
        removeMetadata(schema);
    }

    public Schema[] getSchemas() {
        // The matching children are copied into a typed array; when there are none the result is
        // an empty array, not null.
        List schemas = getChildren((short) 1, (short) -102);
        return (Schema[]) schemas.toArray(new Schema[schemas.size()]);
    }

    /**
     * @see com.telrator.server.repository.Container#acceptMetadata(com.telrator.server.repository.Metadata, java.lang.String)
     */
    public void acceptMetadata(Metadata child, String name) {
        // Only type-1 children with the wrong subtype are refused here; children of any other type
        // pass straight to the wrapped container.
        if (child.getType() == 1 && child.getSubType() != -102) {
            throw new RepositoryException(1900107,
                                          new Short(child.getType()),
                                          new Short(child.getSubType()));
        }
        // A null name means the child is registered under its own current name.
        if (name == null)
            name = child.getName();
        getContainer().acceptMetadata(child, name);
    }

    /**
     * @see com.telrator.server.repository.Container#removeMetadata(com.telrator.server.repository.Metadata)
     */
    public void removeMetadata(Metadata child) {
        getContainer().removeMetadata(child);
    }

    /**
     * @see com.telrator.server.repository.Container#createMetadata(java.lang.String, short, short)
     */
    public Metadata createMetadata(String name, short type, short subType) {
        // Catalogs can only have schemas or links as child elements.
        if (type == 1 && subType == -102) {
            return getContainer().createMetadata(name, type, subType);
        } else if (type == 9) {
            return getContainer().createMetadata(name, type, subType);
        } else {
            throw new RepositoryException(1900107, 
                                          new Short(type), 
                                          new Short(subType));
        }
    }


    /**
     * @see com.telrator.server.repository.Container#getMetadata(java.lang.String, short)
     */
    public Metadata getMetadata(String name, short type) {
        // Catalogs can only have schemas or links as child elements.
        if (type == 1 || type == 9) {
            return getContainer().getMetadata(name, type);
        }
        return null;
    }

}
