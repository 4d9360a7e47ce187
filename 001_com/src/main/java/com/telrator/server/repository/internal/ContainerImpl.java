/*
 * Implements a repository container whose children are kept in the ContainerState map from (name,
 * type) to (id, cid). Creating, accepting and removing children first check that the connection is
 * usable and writable. They then enforce per-type name uniqueness, with types 1 and 8 sharing one
 * name space, and a 255-character name limit, before marking this resource mutable and updating
 * the state's child map. Lookups try the exact (name, type) key, then a type-9 entry whose link
 * target has the requested type, and hand case-insensitive searches and types 32000 to 32002 to
 * the superclass. Child lists are resolved through the connection from the stored id/cid pairs.
 */
package com.telrator.server.repository.internal;

import com.telrator.common.logging.Logger;
import com.telrator.common.repository.NameTypePair;
import com.telrator.common.repository.Path;
import com.telrator.common.repository.ResourceRef;
import com.telrator.server.repository.Container;
import com.telrator.server.repository.Metadata;
import com.telrator.server.repository.RepositoryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ContainerImpl
        extends ResourceImpl
        implements Container {

    private static final Logger logger = Logger.getLogger(ContainerImpl.class);

    public ContainerImpl(RepositoryConnectionImpl connection, ResourceState state) {
        super(connection, state);
    }

    @Override
    public Metadata getChildInternal(String name, short type, boolean caseSensitive, boolean decorate) {
        if (caseSensitive
                && (type != 32000 && type != 32001 && type != 32002)) {
            Map<NameTypePair,IdCidPair> children = ((ContainerState)state).children;
            IdCidPair idCid = children.get(new NameTypePair(name,type));
            return idCid == null ? null
                                 : connection.getResourceInternal(idCid.id, idCid.cid, decorate);
        }
        // Case-insensitive searches and the three listed types always take the superclass path.
        return super.getChildInternal(name, type, caseSensitive, decorate);
    }

    @Override
    public void acceptMetadata(Metadata child, String name) {
        checkDeletedOrClosed();
        checkReadOnly();
        // Re-fetches the child by id through the connection, with cid -1 and no decoration,
        // because the cast and the state access below need the internal MetadataImpl.
        MetadataImpl mi = (MetadataImpl) connection.getResourceInternal(child.getId(), -1, false);

        // A null name keeps the child's current name, and that name is what the duplicate checks
        // and the new map key use.
        if (name == null) {
            name = mi.getName();
        }

        if (logger.isDebug()) logger.debug("["+connection.getConnectionId()+"] ACCEPT"+
                                " name=\""+name+"\""+
                                " type="+mi.getType()+
                                " subType="+mi.getSubType()+
                                " parent=\""+getPath().toString()+"\"");

        switch (mi.getType()) {
            case 1:
            case 8: {
                // Types 1 and 8 share one name space
                Map<NameTypePair,IdCidPair> children = ((ContainerState)state).children;
                // For example, accepting a type-8 child named "x" fails if a type-1 child "x" is
                // already present, even though the two keys differ by type.
                if (children.containsKey(new NameTypePair(name, (short) 8)) ||
                    children.containsKey(new NameTypePair(name, (short) 1))) {
                    throw new RepositoryException(1900109, name, getPath().toString());
                }
                break;
            }

            default: {
                // Check for duplicate name for type (case sensitive)
                Map<NameTypePair,IdCidPair> children = ((ContainerState)state).children;
                // The match is exact, so "Foo" and "foo" of the same type can coexist.
                if (children.containsKey(new NameTypePair(name, mi.getType()))) {
                    throw new RepositoryException(1900109, name, getPath().toString());
                }
                break;
            }
        }

        // Names longer than 255 characters are rejected; a null name passes this check.
        if (name != null && name.length() > 255) {
            throw new RepositoryException(1900101);
        }

        // A non-zero pid means the child is still attached to a parent. removeMetadata drops its
        // entry there and resets its parent id to 0 before it is re-parented here.
        if (mi.state.pid != 0) {
            // Remove metadata from current parent
            ((Container)mi.getParent()).removeMetadata(mi);
        }

        // A type-8 child becomes its own datasource id; any other type takes this container's
        // datasource id.
        if (mi.getType() == 8) {
            mi.setDatasourceId(mi.getId());
        } else {
            int id = this.getDatasourceId();
            if (mi.getDatasourceId() != id) {
                // Depth-first walk with an explicit stack that sets the datasource id on the moved
                // child and every descendant. It runs only when the child's id differs from this
                // container's.
                Stack<Metadata> q = new Stack<>();
                q.push(mi);
                Metadata m = null;
                while (!q.isEmpty()) {
                    m = q.pop();
                    // Each node is re-fetched as its internal object so setDatasourceId can be
                    // called on it.
                    MetadataImpl impl = (MetadataImpl) connection.getResourceInternal(m.getId(), -1, false);
                    impl.setDatasourceId(id);
                    q.addAll(m.getChildren());
                }
            }
        }

        // Parent id and name are set before the reference is added, so the map key uses the final
        // name.
        mi.setParentId(this.getId());
        mi.setName(name);
        this.setMutable();

        state.addChildReference(mi.getId(), mi.getCid(), name, mi.getType(), mi.getSubType());
    }

    @Override
    public void removeMetadata(Metadata child) {
        checkDeletedOrClosed();
        checkReadOnly();
        // Works on the internal object, as acceptMetadata does.
        MetadataImpl mi = (MetadataImpl) connection.getResourceInternal(child.getId(), -1, false);

        if (logger.isDebug()) logger.debug("["+connection.getConnectionId()+"] REMOVE"+
                                " name=\""+mi.getName()+"\""+
                                " type="+mi.getType()+
                                " subType="+mi.getSubType()+
                                " parent=\""+getPath().toString()+"\"");

        this.setMutable();
        // The entry is looked up under the child's current name and type and is removed only if it
        // still points at this child's id. The parent id is then reset to 0, which is the value
        // acceptMetadata tests to decide whether a detach is needed.
        state.removeChildReference(mi.getId(), mi.getCid(), mi.getName(), mi.getType(), mi.getSubType());
        mi.setParentId(0);
    }

    @Override
    public Metadata createMetadata(String name, short type, short subType) {
        checkDeletedOrClosed();
        checkReadOnly();

        if (logger.isDebug()) logger.debug("["+connection.getConnectionId()+"] CREATE"+
                                " name=\""+name+"\""+
                                " type="+type+
                                " subType="+subType+
                                " parent=\""+getPath().toString()+"\"");

        // Same uniqueness and length rules as acceptMetadata, applied to the supplied name and
        // type.
        switch (type) {
            case 1:
            case 8: {
                // Types 1 and 8 share one name space
                Map<NameTypePair,IdCidPair> children = ((ContainerState)state).children;
                if (children.containsKey(new NameTypePair(name, (short) 8)) ||
                    children.containsKey(new NameTypePair(name, (short) 1))) {
                    throw new RepositoryException(1900109, name, getPath().toString());
                }
                break;
            }

            default: {
                // Check for duplicate name for type (case sensitive)
                Map<NameTypePair,IdCidPair> children = ((ContainerState)state).children;
                if (children.containsKey(new NameTypePair(name, type))) {
                    throw new RepositoryException(1900109, name, getPath().toString());
                }
                break;
            }
        }

        if (name != null && name.length() > 255) {
            throw new RepositoryException(1900101);
        }

        this.setMutable();
        // The connection creates the child with this container as parent. Its reference is stored
        // under the name the new child reports, and the repository returns it decorated.
        MetadataImpl mi = connection.createMetadataImpl(type, subType, name, getId(), this);
        state.addChildReference(mi.getId(), mi.getCid(), mi.getName(), mi.getType(), mi.getSubType());
        return connection.getRepository().decorate(mi);
    }

    @Override
    public Metadata getMetadata(String name, short type) {
        // Defaults to a case-sensitive lookup.
        return getMetadata(name, type, true);
    }

    @Override
    public Metadata getMetadata(String name, short type, boolean caseSensitive) {
        checkDeletedOrClosed();
        return getResourceInternal(name, type, caseSensitive, true);
    }

    /**
     * Resolves in three steps: the exact (name, type) key; then a type-9 entry of the same name
     * whose link target has the requested type; then either null, for case-sensitive lookups of
     * ordinary types, or the superclass search. For example, asking for ("a", 3) when only ("a",
     * 9) exists returns the link's target if that target has type 3.
     */
    Metadata getResourceInternal(String name, short type, boolean caseSensitive, boolean decorate) {
        ContainerState cs = (ContainerState) this.state;
        IdCidPair idCid = cs.children.get(new NameTypePair(name, type));
        if (idCid != null) {
            return connection.getResourceInternal(idCid.id, idCid.cid, decorate);
        }

        // Fall back to a link of the same name whose target has the requested type
        idCid = cs.children.get(new NameTypePair(name, (short) 9));
        if (idCid != null) {
            LinkImpl link = (LinkImpl) connection.getResourceInternal(idCid.id, idCid.cid, false);
            // A type-9 entry that does not resolve ends the search with null, without trying the
            // superclass.
            if (link == null) {
                return null;
            }

            final Metadata target = link.getTargetInternal(decorate);
            // A target of another type is ignored and the search continues.
            if (target != null && target.getType() == type) {
                return target;
            }
        }

        if (caseSensitive
                && (type != 32000 && type != 32001 && type != 32002)) {
            return null;
        }
        return super.getChildInternal(name, type, caseSensitive, decorate);
    }

    @Override
    public List getChildResourceRefsInternal() {
        ContainerState cs = (ContainerState)state;
        if (cs.children.size() == 0)
            return Collections.EMPTY_LIST;
        Path path = getPath();
        List refs = new ArrayList(cs.children.size());
        Iterator it = cs.children.keySet().iterator();
        while (it.hasNext()) {
            NameTypePair key = (NameTypePair) it.next();
            refs.add(new ResourceRef(key.type, new Path(path, key.name), null));
        }
        return refs;
    }

    @Override
    public List getChildrenInternal(boolean decorate) {
        ContainerState cs = (ContainerState)state;
        if (cs.children.size() == 0)
            return Collections.EMPTY_LIST;

        // The same id/cid collection goes to the connection twice: first to
        // getResourcePrivilegeTables, then to getMetadataInternal, which builds the returned list.
        connection.getResourcePrivilegeTables(cs.children.values());

        return connection.getMetadataInternal(cs.children.values(), decorate);
    }

    @Override
    protected void deleteChildrenInternal() {
        // Entries that resolve to null are skipped rather than deleted.
        List<Metadata> children = getChildrenInternal(true);
        for (Metadata child : children) {
            if (child != null) {
                child.delete();
            }
        }
    }

    @Override
    public boolean hasChildren() {
        checkDeletedOrClosed();
        ContainerState cs = (ContainerState) state;
        // A null map counts as no children.
        return cs.children != null && cs.children.size() > 0;
    }

    @Override
    public int getNumChildren() {
        checkDeletedOrClosed();
        ContainerState cs = (ContainerState) state;
        return cs.children == null ? 0 : cs.children.size();
    }

    @Override
    public Collection<IdCidPair> getChildIds() {
        checkDeletedOrClosed();
        ContainerState cs = (ContainerState) state;
        // Returns the map's live values view, so later changes to the children show through it.
        return cs.children == null ? Collections.EMPTY_LIST
                                   : cs.children.values();
    }
}
